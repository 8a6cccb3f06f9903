/*
 * A WebView that lets page JavaScript call named native objects and get their results back. Page
 * script calls the _jself bridge with a request of the form object/callId/method/args. execScript
 * finds the object (opener, win for this view, or an entry in PluginManager), URL-decodes the
 * arguments and passes them with a JsCallback to that object's execute. A call id of zero returns
 * the result text from the bridge call itself; any other id makes the callback post a _result(...)
 * script back into the page. completeNavigate injects the plugin scripts after each load, and the
 * view also acts as a scriptable object and as a receiver that forwards device events to
 * dev.onReceive and dev.onDisconnect.
 */
package cn.fensadex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONArray;

public class BrowserView extends WebView implements IScriptable, IDataReceiver
{
	public static interface OnFinishListener  //页面下载完成事件
	{
		void onPageFinished(String url);
	}
	
	/**
	 * Implemented by the hosting Context; the open and close page calls and the window.open
	 * override only take effect when getContext() implements it.
	 */
	public static interface IOpenBrowser  //打开新窗口接口
	{
		void onBrowserCreated(BrowserView browser);
		void openBrowser(String url, String name);
		void closeBrowser();
	}
	
	public static interface IShowVideo //显示视频
	{
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);
		public void onHideCustomView();
	}
	
	/**
	 * Carries one bridge call's id and object name; onResult turns any result into JSON-like text
	 * and either keeps it for a synchronous return or sends it back to the page as a script.
	 */
	private class JsCallback implements IAsyncResult
	{
		private final int _callid;
		private String _result = null;
		private String _name = "app";
		
		public JsCallback(String name, int callid)
		{
			_name = name;
			_callid = callid;
		}
		
		public String getResult()
		{
			return _result;
		}
		
		/**
		 * Turns a Java array of any element type into a JSONArray of each element's toString(); a
		 * null element throws, which is caught and yields null, so the caller writes the literal
		 * null.
		 */
		private JSONArray toArray(Object array)
		{
			try {
				JSONArray jsa = new JSONArray();
				int len = Array.getLength(array);
				
				for(int i=0; i<len; i++) {
					jsa.put(Array.get(array, i).toString());
				}
				
				return jsa;
			} catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Strings are kept as they are, IJsonable items use toJSON(), nested lists recurse, and
		 * anything else becomes its toString(); any failure gives null.
		 */
		private JSONArray toArray(List<?> all)
		{
			try {
				JSONArray jsa = new JSONArray();
				for(Object obj: all) {
					if (obj instanceof String) {
						jsa.put(obj);
					}
					else if (obj instanceof IJsonable) {
						jsa.put(((IJsonable)obj).toJSON());
					}
					else if (obj instanceof List<?>) {
						jsa.put(toArray((List<?>)obj));
					}
					else {
						jsa.put(obj.toString());
					}
				}
				return jsa;
			} catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		public void onResult(int errcode, Object result)
		{
			// Id 0 means the Java side answers within the bridge call, so the text is kept in
			// _result for execScript to return.
			if (_callid == 0) {  //同步执行
				JSONArray jsa;
				
				if (result == null) {
					_result = "null";
				}
				else if (result instanceof String) {
					_result = (String)result;
				}
				else if (result instanceof IJsonable) {
					_result = ((IJsonable)result).toJSON().toString();
				}
				else if (result instanceof List<?>) {
					jsa = toArray((List<?>)result);
					if (jsa == null) {
						_result = "null";
					}
					else {
						_result = jsa.toString();
					}
				}
				else if (result.getClass().isArray()) {
					jsa = toArray(result);
					if (jsa == null) {
						_result = "null";
					}
					else {
						_result = jsa.toString();
					}
				}
				else {  //Integer, Long, Double, Float, Boolean
					_result = result.toString();
				}
				CommonTool.log(Log.INFO, "JsObject.onResult: " + _result);
			}
			else {  //异步执行
				// For name app and id 5 the script starts app._result(5, and then adds the encoded
				// value and a closing parenthesis; a negative id drops the dot, giving
				// app_result(-5,...).
				StringBuilder sb = new StringBuilder(256);
				sb.append(_name);
				if (_callid > 0) {
					sb.append('.');
				}
				sb.append("_result(").append(_callid).append(',');
				
				if (result == null) {
					sb.append("null");
				}
				else if (result instanceof String) {
					sb.append(CommonTool.quote((String)result));
				}
				else if (result instanceof IJsonable) {
					sb.append(((IJsonable)result).toJSON().toString());
				}
				else if (result instanceof List<?>) {
					JSONArray jsa = toArray((List<?>)result);
					if (jsa == null) {
						sb.append("null");
					}
					else {
						sb.append(jsa.toString());
					}
				}
				else if (result.getClass().isArray()) {
					JSONArray jsa = toArray(result);
					if (jsa == null) {
						sb.append("null");
					}
					else {
						sb.append(jsa.toString());
					}
				}
				else {
					sb.append(result.toString());
				}
				
				sb.append(')');
				CommonTool.log(Log.INFO, "JsObject.onResult: " + sb.toString());
				runJscript(sb.toString());
				// Clearing _result makes getResult return null for asynchronous calls, because
				// their answer reaches the page through the posted script instead.
				_result = null;
			}
		}
	}
	
	private class JscriptBridge
	{
		/*
		 * Javascript > Java, 基于URL, 同步模式
		 *    请求格式见execScript函数: 对象名/回调ID/方法名/参数1/参数2/...
		 */
		@JavascriptInterface
		public String bridge(String url)
		{
			// Only jself:/ requests are handled; the seven-character prefix is cut off, so
			// execScript sees, for example, app/0/foo/x.
			if (!url.startsWith("jself:/")) {
				return null;
			}
			
			return execScript(url.substring(7));
		}
		
		/*
		 * Javascript > Java, 保存脚本传回的返回值
		 */
		@JavascriptInterface
		public void setResult(String value)
		{
			// Kept in the public _jsResult field, where other code can read the last value the
			// page reported.
			_jsResult = value;
		}
	}
	
	public String _jsResult = null;
	
	/**
	 * Address of the last finished page; absoluteUrl resolves relative links against it, and it
	 * stays empty until completeNavigate runs.
	 */
	private String _baseUrl = "";
	private BrowserView _opener = null;
	private OnFinishListener _finishListener = null;
	
	protected String _name = "";
	/**
	 * null lets the host handle Back, true walks page history, dialog asks before finishing the
	 * Activity, and any other text is run as page script; the page sets it through setGoBack.
	 */
	protected String _actionGoback = null; //返回事件
	
	public BrowserView(Context context, String name)
	{
		super(context, null);
		
		// A null name becomes main, the one window that close refuses to shut.
		_name = (name==null)? "main": name;
		addJavascriptInterface(new JscriptBridge(), "_jself");
		
		PluginManager.shared().addPlugin(null, this);
	}
	
	public BrowserView(Context context)
	{
		this(context, null);
	}
	
	/**
	 * Called when a page has loaded. It records url as the base for absoluteUrl, then loads one
	 * script holding every plugin's object script, the window.open/close overrides and an opener
	 * proxy where they apply, and a guarded call to the page's app_onload. The finish listener
	 * fires for this one load and is then cleared, so it must be set again for the next one.
	 */
	public void completeNavigate(String url)
	{
		StringBuilder sb = new StringBuilder(1024);
		_baseUrl = url;
		
		sb.append(PluginManager.shared().allObjectScripts());
		if ((getContext() instanceof IOpenBrowser)) {
			// Sends window.open and window.close to this view's own scriptable object, named by
			// _name, so new windows go through IOpenBrowser.
			sb.append("window.open=function(url,name){" + _name + ".open(url,name)};" + "window.close=function(){" + _name +".close()};");
		}
		if (_opener != null) {
			// Defines an opener object in the page whose calls arrive with the key opener, which
			// execScript maps to the opener view's plugin object.
			sb.append("var opener = {_KEY:'opener',_fn:'open close navigate goBack goForward'};_jsbridge.apply(opener);");
		}
		
		CommonTool.log(Log.INFO, sb.toString());
		// Added after logging; the try/catch stops a failing app_onload from throwing into the
		// injected script.
		sb.append(";if(typeof app_onload=='function')try{app_onload();}catch(e){}");
		loadUrl(sb.toString());
		
		if (_finishListener != null) {
			_finishListener.onPageFinished(url);
			_finishListener = null;
		}
	}
	
	public void setOnFinishListener(OnFinishListener listener)
	{
		_finishListener = listener;
	}
	
	public String getName() { return _name; }
	
	/**
	 * Posts the script to the view's message queue, so background threads such as the bridge can
	 * call it; the script runs later, not before this returns.
	 */
	public void runJscript(final String jscript)
	{
		post(new Runnable() {
			public void run() {
				loadUrl("javascript:" + jscript);
			}
		});
	}
	
	public BrowserView getOpener()
	{
		return _opener;
	}
	
	public void setOpener(BrowserView opener)
	{
		_opener = opener;
	}
	
	public String absoluteUrl(String url)
	{
		int index;
		
		if ((url == null) || (url.length() < 1)) {
			url = _baseUrl;
		}
		else if (url.indexOf("://") <= 0) {
			if (url.charAt(0) == '/') {
				index = _baseUrl.indexOf('/', _baseUrl.indexOf("://") + 3);
				if (index < 0) {
					url = _baseUrl + url;
				}
				else {
					url = _baseUrl.substring(0, index) + url;
				}
			}
			else {
				index = _baseUrl.lastIndexOf('/') + 1;
				if (index < 8) {
					url = _baseUrl + '/' + url;
				}
				else {
					url = _baseUrl.substring(0, index) + url;
				}
			}
		}
		
		return url;
	}
	
	/**
	 * loadUrl must run on the UI thread, so callers off that thread pass false and the load is
	 * posted.
	 */
	public void navigate(String url, boolean isUiThread)
	{
		CommonTool.log(Log.INFO, "BrowserView.navigate: " + url);
		
		// Full URLs and javascript: URLs are loaded as given; other text is resolved against the
		// current page.
		if ((url.indexOf("://") < 0) && !url.startsWith("javascript:")) {
			url = absoluteUrl(url);
		}
		
		if (isUiThread) {
			loadUrl(url);
		}
		else {
			final String gourl = url;
			post(new Runnable() {
				public void run() {
					loadUrl(gourl);
				}
			});
		}
	}
	
	/**
	 * Parses object/callId/method/args, finds the target object and runs the method. For example,
	 * app/0/foo/a%20b gives call id 0 and param {foo, a b}. It returns the callback's stored text
	 * for id 0, which is null if the method has not answered by the time execute returns, and null
	 * for other ids. On any error, including a non-numeric id, it returns the exception message.
	 */
	public String execScript(String requrl)
	{
		// The limit of -1 keeps trailing empty fields, so a final empty argument is still passed
		// on.
		String[] part = requrl.split("/", -1); //分析请求URL
		
		try {
			if (part.length < 3) {
				throw new Exception("procotol error");
			}

			IScriptable jobj;
			String func = part[2];
			String obj = part[0];
			if (obj.length() < 1 || func.length() < 1) {
				throw new Exception("procotol error");
			}
			
			int callid = Integer.parseInt(part[1]);
			if (obj.equals("opener")) {
				if (_opener == null) {
					throw new Exception("opener is null");
				}
				// opener maps to the plugin object registered under the opener view's name, not to
				// the view directly.
				jobj = PluginManager.shared().objectForKey(_opener._name);
			}
			else if (obj.equals("win")) {
				jobj = this;
			}
			else {
				jobj = PluginManager.shared().objectForKey(obj);
			}
			if (jobj == null) {
				throw new Exception(obj + " not found");
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append("execScript: " + obj + "." + part[2]);
			
			// param[0] holds the method name and param[1..] the decoded arguments, so its length
			// is the argument count plus one.
			String[] param = new String[part.length - 2];
			param[0] = part[2];
			
			sb.append('(');
			for(int i=3; i<part.length; i++) {
				if (i != 3) {
					sb.append(", ");
				}
				param[i - 2] = URLDecoder.decode(part[i], "utf-8");
				sb.append(param[i-2].replace("\n","\\n"));
			}
			
			sb.append(')');
			CommonTool.log(Log.INFO, sb.toString());
			
			// app.showDownload is handled here and not by the plugin. With one argument it opens
			// the download list for that URL, resolved against this page; without one it uses the
			// hosting Activity. Both branches answer true.
			if (obj.equals("app") && func.equals("showDownload")) {  //特例: 在主activity中显示下载列表
				if (param.length == 2) {
					param[1] = absoluteUrl(param[1]);
					DownloadManager.shared().presentActivity(param[1], this); //非UI线程中调用
				}
				else {
					DownloadManager.shared().presentActivity((Activity)getContext());
				}
				return "true";
			}
			else {
				JsCallback callback = new JsCallback(obj, callid);
				jobj.execute(param, callback);
				return callback.getResult();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage(); //错误
		}
	}
	
	/**
	 * Returns true when the view handled Back and false to let the host handle it, including
	 * history mode with nothing left to go back to.
	 */
	public boolean onBackPressed()
	{
		if (_actionGoback == null) {
			return false;
		}
		if (_actionGoback.equals("true")) {
			if (!canGoBack()) {
				return false;
			}
			goBack();
		}
		else if (_actionGoback.equals("dialog")) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
			
			alert.setTitle(Constant.APP_TITLE);
			
			alert.setMessage(R.string.str_exitapp).setCancelable(true);
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					((Activity)getContext()).finish();
				}
			});
			alert.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					dialog.cancel();
				}
			});
			alert.create().show();
		}
		else {
			runJscript(_actionGoback);
		}
		
		return true;
	}
	
    /* 实现IScriptable接口 */
	public String allMethods()
	{
		// Space-separated names the page may call on this view; each matches a branch of execute.
		String ms = "loadHtml navigate goBack goForward setGoBack saveImage";
		
		if ((getContext() instanceof IOpenBrowser)) {
			ms += " open close";
		}
		
		return ms;
	}
	
	public String allProperties()
	{
		return "";
	}
	
	/**
	 * Runs one page call on this view, with param[0] as the method name. Unless the branch returns
	 * early, the callback gets ERROR_SUCCESS with the text void once the work is queued, which is
	 * before any posted work runs. A missing required argument replaces param[0] with a usage
	 * string and still answers void.
	 */
	public void execute(String[] param, IAsyncResult callback)
	{
		String result = "void";
		
		String func = param[0];
		int count = param.length - 1;
		if (func.equals("loadHtml")) {
			if (count > 0) {
				String url = param[1];
				String baseUrl;
				
				if (count > 1) {
					baseUrl = param[2];
				}
				else {
					baseUrl = null;
				}
				
				// loadHtml passes param[1] as the page content with an optional base URL in
				// param[2], loaded on the UI thread.
				post(new Runnable() {
					public void run() {
						loadDataWithBaseURL(baseUrl, url, "text/html", Constant.APP_CHARSET, null);
					}
				});
			}
			else {
				param[0] = "loadHtml(string, baseurl=null)";
			}
		}
		else if (func.equals("navigate")) {
			if (count > 0) {
				navigate(param[1], false);
			}
			else {
				param[0] = "navigate(string)";
			}
		}
		else if (func.equals("open")) {
			if (count > 0) {
				String url = param[1];
				String name;
				
				if (count > 1 && param[2].equals(getName())) { //如果目标窗口是本身, 就是普通navigate, 否则执行窗口打开动作
					count = 1;
				}
				
				if (count > 1) {
					name = param[2];
				}
				else {
					name = null;
				}
				
				post(new Runnable() {
					public void run() {
						if (name == null) {  //普通navigate动作
							// Scrolls back to the top before loading the new page into this same
							// view.
							scrollTo(0, 0);
							navigate(absoluteUrl(url), true);
						}
						else {
							Context context = getContext();
							// Without IOpenBrowser a named open does nothing.
							if (context instanceof IOpenBrowser) {
								((IOpenBrowser)context).openBrowser(absoluteUrl(url), name);
							}
						}
					}
				});
			}
			else {
				param[0] = "open(string)";
			}
		}
		else if (func.equals("close")) {
			if (getName().equals("main")) { //主窗口不能关闭
				callback.onResult(Constant.ERROR_SUCCESS, result);
				return;
			}
			Context context = getContext();
			if (context instanceof IOpenBrowser){
				((IOpenBrowser)context).closeBrowser();
			}
		}
		else if (func.equals("goBack")) {
			post(new Runnable() {
				public void run() {
					goBack();
				}
			});
		}
		else if (func.equals("goForward")) {
			post(new Runnable() {
				public void run() {
					goForward();
				}
			});
		}
		else if (func.equals("setGoBack")) {
			if (count > 0) {
				// Empty, null or false text clears the action, which gives Back handling back to
				// the host.
				if ((param[1].length() < 1) || param[1].equals("null") || param[1].equals("false")) {
					_actionGoback = null;
				}
				else {
					_actionGoback = param[1];
				}
			}
			else {
				param[0] = "setGoBack(string)";
			}
		}
		else if (func.equals("saveImage")) {
			// Draws the whole page into an ARGB bitmap on the UI thread. With a file name it
			// writes under BASE_FOLDER, and names not already starting with the updates or
			// pictures folder go into the updates folder. A .png name gives PNG; any other name
			// gives JPEG at quality 90. Without a name the image goes to the media store and a
			// scan broadcast is sent for its path. The callback gets true or false only when the
			// posted work finishes.
			final String fileName;
			
			if (count > 0) {
				fileName = param[1];
			}
			else {
				fileName = null;
			}
			post(new Runnable() {
				public void run() {
					Picture image = capturePicture();
					Bitmap b = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
					image.draw(new Canvas(b));
					
					if (fileName != null) {
						File saveto;
						if (fileName.startsWith(Constant.APP_DIR_UPDATES) || fileName.startsWith(Constant.APP_DIR_PICTURES)) {
							saveto = new File(Constant.BASE_FOLDER, fileName);
						}
						else {
							saveto = new File(Constant.BASE_FOLDER, Constant.APP_DIR_UPDATES + fileName);
						}
						try {
							// The canonical-path check keeps names containing .. inside
							// BASE_FOLDER; failing it reports false, like any write error.
							if (!isInsideFolder(Constant.BASE_FOLDER, saveto)) {
								throw new IOException("invalid file name");
							}
							FileOutputStream fos = new FileOutputStream(saveto);
							if (fileName.endsWith(".png")) {
								// PNG is lossless and ignores the quality value, so 0 still writes
								// every pixel.
								b.compress(Bitmap.CompressFormat.PNG, 0, fos);
							}
							else {
								b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
							}
							fos.close();
							
							callback.onResult(Constant.ERROR_SUCCESS, true);
						} catch(Exception e) {
							callback.onResult(Constant.ERROR_EXCEPTION, false);
						}
					}
					else {
						// insertImage answers null when the image can't be stored, as without the right.
						try {
							String url = MediaStore.Images.Media.insertImage(getContext().getContentResolver(), b, "" , "");
							String path = CommonTool.getRealPath(Uri.parse(url), null);
							Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							getContext().sendBroadcast(intent.setData(Uri.fromFile(new File(path))));
							callback.onResult(Constant.ERROR_SUCCESS, true);
						} catch(Exception e) {
							callback.onResult(Constant.ERROR_EXCEPTION, false);
						}
					}
					// The bitmap is recycled in every branch, after the callback has been
					// answered.
					b.recycle();
				}
			});
			return; //注意, 先不调callback
		}
		else {
			// Unknown names still answer success with void after this warning.
			CommonTool.log(Log.WARN, "BrowserView." + func + " function not found");
		}
		callback.onResult(Constant.ERROR_SUCCESS, result);
	}
	
	public String objectId() 
	{
		return _name;
	}
	
	/**
	 * Compares canonical paths, which resolve .. and symbolic links. Adding the separator stops
	 * /data/base2/x from matching the base /data/base. A null base means the current working
	 * directory.
	 */
	static boolean isInsideFolder(File base, File file) throws IOException
	{
		String root = ((base == null) ? new File("") : base).getCanonicalPath();
		if (!root.endsWith(File.separator)) {
			root += File.separator;
		}
		return file.getCanonicalPath().startsWith(root);
	}
	
/* 实现IDataReceiver接口 */
    public void onReceive(int type, String data)
    {
		// Backslashes are escaped first so that the ones added for quotes and line breaks are not
		// doubled; type 1 with data a'b becomes dev.onReceive(1,'a\'b').
		StringBuilder sb = new StringBuilder(data.length() + 32);
		sb.append("dev.onReceive(").append(type).append(",'");
		sb.append(data.replace("\\","\\\\").replace("'","\\'").replace("\n","\\n").replace("\r","\\r"));
		runJscript(sb.append("')").toString()); //dev.onReceive
    }

	public void onDisconnect(String devid)
	{
		// A null or empty id calls dev.onDisconnect() with no argument; otherwise the id is
		// escaped like received data and passed as one string.
		if (devid == null || devid.length() <= 0) {
			runJscript("dev.onDisconnect()"); //dev.onDisconnect
		}
		else {
			StringBuilder sb = new StringBuilder(devid.length() + 32);
			sb.append("dev.onDisconnect('");
			sb.append(devid.replace("\\","\\\\").replace("'","\\'").replace("\n","\\n").replace("\r","\\r"));
			runJscript(sb.append("')").toString());
		}
	}
};
