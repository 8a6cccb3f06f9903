/*
 * A single shared registry keeps three tables of plugins. Scriptable objects are exposed to a web
 * page, pluggable handlers are keyed by space-separated method names, and plain plugin objects are
 * looked up by name for payment, login and sharing. addPlugin sorts each object into a table by
 * its type, and the constructor seeds the tables through the same path. allObjectScripts turns the
 * scriptable table into a cached JavaScript bridge that sends each call out as a "jself:" URL
 * through the page's _jself object. Async callbacks wait in a one-shot listener table keyed by
 * int.
 */
package cn.fensadex.common;

import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PluginManager
{
	/**
	 * The instance is created when the class loads, so initialize has no body and calling it only
	 * forces that load.
	 */
	private static PluginManager _manager = new PluginManager();
	public static void initialize()
	{
	}

	public static PluginManager shared()
	{
		return _manager;
	}

	/**
	 * Callbacks keyed by an int call id; each entry stays until getListener takes it out.
	 */
	private SparseArray<IAsyncResult> _listeners;
	/**
	 * Space-prefixed list of pluggable names, e.g. adding "a b" and then "c" gives " a b c"; a
	 * repeated name is appended again.
	 */
	private StringBuilder _allMethods;
	private Map<String, IPluggable> _pluggables;
	private Map<String, Object> _plugins;
	/**
	 * Null means the cached bridge script is stale and must be rebuilt.
	 */
	private StringBuilder _objectScript;
	private Map<String, IScriptable> _objectAll;

	private PluginManager()
	{
		_listeners = new SparseArray<IAsyncResult>();
		_allMethods = new StringBuilder(64);
		_pluggables = new HashMap<String, IPluggable>();
		_plugins = new HashMap<String, Object>();
		_objectScript = null;
		_objectAll = new HashMap<String, IScriptable>();

		_plugins.put("SendEmail", new SendEmail());
		_plugins.put("SendMessage", new SendMessage());

		addPlugin(null, AppObject.shared());
		addPlugin(null, DbiObject.shared());
		addPlugin(null, FsoObject.shared());
	}

	public IScriptable objectForKey(String key)
	{
		return _objectAll.get(key);
	}

	/**
	 * For objectId "app" and allMethods "x y" this gives {_KEY:'app'...,_fn:'x y'}. allProperties
	 * is appended right after the _KEY entry, so it must be empty or start with a comma for the
	 * literal to parse.
	 */
	public static String objectToScript(IScriptable object)
	{
		StringBuilder script = new StringBuilder(256);
		script.append("{_KEY:'").append(object.objectId()).append("'");
		script.append(object.allProperties());
		script.append(",").append("_fn:'" + object.allMethods() + "'}");
		return script.toString();
	}

	// Builds the JavaScript bridge that maps script calls to "jself:" URLs, plus one object per scriptable
	public String allObjectScripts()
	{
		// The script is built once and cached; addPlugin clears it for each IScriptable or
		// IPluggable object added, so the next call builds it again with that object.
		if (_objectScript == null)
		{
			_objectScript = new StringBuilder(2048);
			// In _js, a function as the first argument takes a new call id, starting at 11, and is
			// kept until _result(callid, result) runs it once. A negative first argument is used
			// as the call id itself; otherwise the id is 0. Example: app.open(fn,'a b') becomes
			// jself:/app/11/open/a%20b. A call with an id returns nothing. Otherwise "true",
			// "false" and "null" become literals, a "{_KEY:" reply becomes a new bridged global
			// object, and JSON text is evaluated.
			_objectScript.append("javascript:" +
				"function setResult(result){_jself.setResult(JSON.stringify(result))};" +
				"_jsbridge=function(){" +
				"this._callid=10;" +
				"this._funcs={};" +
				"this._result=function(callid,result){" +
				"var func=this._funcs[callid];" +
				"if(!func)return;" +
				"func.apply(null,[result]);" +
				"delete this._funcs[callid];" +
				"};" +
				"this._js=function(name,param){" +
				"var callid=0,ret='';" +
				"if(param.length>0){" +
				"if(typeof param[0]=='function'){" +
				"callid=++this._callid;" +
				"this._funcs[callid]=param.shift();" +
				"}else if(param[0]<0)callid=param.shift();}" +
				"var url='jself:/'+this._KEY+'/'+callid+'/'+name;" +
				"for(var i=0;i<param.length;i++){" +
				"if(param[i]&&typeof param[i]=='object')param[i]=param[i]._KEY?param[i]._KEY:JSON.stringify(param[i]);" +
				"if(param[i]=='.')url+='/%2E';else url+='/'+encodeURIComponent(param[i]);}" +
				"ret=_jself.bridge(url);if(callid||!ret||ret=='void')return;" +
				"if(ret=='true')return true;if(ret=='false')return false;if(ret=='null') return null;" +
				"if(ret.substr(0,6)=='{_KEY:') {var o=eval('('+ret+')');_jsbridge.apply(o);return window[o._KEY]=o;}" +
				"if(ret[0]=='['||ret[0]=='{')return eval('('+ret+')');return ret;};" +
				"var name,body,params=this._fn.split(' ');" +
				"while(name=params.pop()){" +
				"body='var args=Array.prototype.slice.call(arguments);return';" +
				"this[name]=new Function(body+' this._js(\"'+name+'\", args);');};" +
				"delete this._fn;" +
				"};");
			
			// Each scriptable becomes a global var named by its objectId, and _jsbridge.apply
			// turns its _fn list into methods; the order follows HashMap iteration.
			for(IScriptable object : _objectAll.values())
			{
				_objectScript.append("var ").append(object.objectId());
				_objectScript.append("=").append(objectToScript(object));
				_objectScript.append(";_jsbridge.apply(").append(object.objectId()).append(");");
			}
			
			return _objectScript.toString();
		}
		return _objectScript.toString();
	}

	public void addPlugin(String name, Object object)
	{
		// A null object is ignored. A repeated key replaces the earlier entry in whichever table
		// it lands in.
		if (object != null)
		{
			if (object instanceof IScriptable)
			{
				IScriptable obj = (IScriptable)object;
				// Scriptables are keyed by their own objectId, so the name argument is not used
				// here.
				_objectAll.put(obj.objectId(), obj);
				_objectScript = null;
			}
			else if (object instanceof IPluggable)
			{
				// Here name must be non-null; "open close" registers the same handler under both
				// words.
				String[] names = name.split(" ");
				for(int i=0;i<names.length;i++)
				{
					_pluggables.put(names[i], (IPluggable) object);
					_allMethods.append(" " + names[i]);
				}
				_objectScript = null;
			}
			else
			{
				// Plain objects that are neither scriptable nor pluggable, such as payment, login
				// or share providers, are stored under the given name.
				_plugins.put(name, object);
			}
		}
	}

	public String allPluggable()
	{
		return _allMethods.toString();
	}

	public IPluggable getPluggable(String name)
	{
		return _pluggables.get(name);
	}

	public Object getPlugin(String name)
	{
		return _plugins.get(name);
	}

	public void addListener(int key, IAsyncResult listener)
	{
		if (listener != null)
			_listeners.put(key, listener);
	}

	public IAsyncResult getListener(int key)
	{
		// One-shot lookup: a second call with the same key returns null.
		IAsyncResult listener = _listeners.get(key);
		if (listener != null)
			_listeners.remove(key);
		return listener;
	}

	public void payWith(String name, String order, final IAsyncResult listener)
	{
		final Object object = _plugins.get(name);
		String error = null;
		
		if (!(object instanceof IPayment))
			error = "payWith: " + name + " not found";
		else
		{
			try
			{
				// A JSON parse error here lands in the catch below, so the listener is sent -1
				// with the exception message.
				final JSONObject orderInfo = new JSONObject(order);
				final IPayment payment = (IPayment) object;
				// A non-zero result is a string resource id for the error text; 0 means the order
				// is valid.
				int errResid = payment.checkOrderValid(orderInfo);
				if (errResid != 0)
					error = CommonTool.getString(errResid);
				else if (payment.shouldRunOnUiThread())
				{
					// When posted to the UI thread, exceptions thrown by startPay are not caught
					// by the try block here.
					CommonTool.appContext().runOnUiThread(new Runnable(){
						@Override
						public void run()
						{
							payment.startPay(orderInfo, listener);
						}
					});
				}
				else
					payment.startPay(orderInfo, listener);
			}
			catch (Exception e)
			{
				error = e.getMessage();
			}
		}

		if (error != null)
		{
			CommonTool.log(Log.ERROR, error);
			if (listener != null)
				listener.onResult(-1, error);
		}
	}

	public List<String> allPlugins()
	{
		List<String> all = new ArrayList<String>();
		for(String entry : _plugins.keySet())
		{
			// Names beginning with "." are hidden from this list, as are entries that are
			// pluggable.
			if (entry.startsWith("."))
				continue;

			Object object = _plugins.get(entry);
			if (object instanceof IPluggable)
				continue;

			all.add(entry);
		}
		
		return all;
	}

	public List<String> allPayWith()
	{
		List<String> all = new ArrayList<String>();
		for(String entry : _plugins.keySet())
		{
			Object object = _plugins.get(entry);
			if (object instanceof IPayment)
				all.add(entry);
		}
		
		return all;
	}

	public List<String> allLoginWith()
	{
		List<String> all = new ArrayList<String>();
		for(String entry : _plugins.keySet())
		{
			Object object = _plugins.get(entry);
			if (object instanceof ISocialLogin)
				all.add(entry);
		}
		
		return all;
	}

	public List<String> allShareWith()
	{
		List<String> all = new ArrayList<String>();
		for(String entry : _plugins.keySet())
		{
			Object object = _plugins.get(entry);
			if (object instanceof ISocialShare)
				all.add(entry);
		}
		
		return all;
	}

	public boolean canPayWith(String name)
	{
		return _plugins.get(name) instanceof IPayment;
	}

	public boolean canLoginWith(String name)
	{
		return _plugins.get(name) instanceof ISocialLogin;
	}

	public boolean canShareWith(String name)
	{
		return _plugins.get(name) instanceof ISocialShare;
	}

	public void loginWith(String name, final IAsyncResult listener)
	{
		final Object object = _plugins.get(name);
		// A missing login plugin reports -10, while payWith reports -1.
		if (!(object instanceof ISocialLogin))
		{
			String error = "loginWith: " + name + " not found";
			CommonTool.log(Log.ERROR, error);
			if (listener != null)
				listener.onResult(-10, error);
			return;
		}

		final ISocialLogin login = (ISocialLogin) object;
		// The login always runs on the UI thread, whatever thread calls this.
		CommonTool.appContext().runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				login.login(CommonTool.appContext(), listener);
			}
		});
	}
	
	public void shareWith(String name, String info, IAsyncResult listener)
	{
		final Object object = _plugins.get(name);
		if (!(object instanceof ISocialShare))
		{
			String error = "shareWith: " + name + " not found";
			CommonTool.log(Log.ERROR, error);
			if (listener != null)
				listener.onResult(-10, error);
			return;
		}
		
		ISocialShare share = (ISocialShare) object;
		String url = null, title = null, text = null, image = null;
		
		// A leading '{' means JSON with optional text, image, url and title fields. A parse error
		// leaves every field null and is not reported.
		if (info.charAt(0) == '{')
		{
			try
			{
				JSONObject json = new JSONObject(info);
				if (json.has("text"))
					text = json.getString("text");
				if (json.has("image"))
					image = json.getString("image");
				if (json.has("url"))
					url = json.getString("url");
				if (json.has("title"))
					title = json.getString("title");
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			// A plain string ending in .png or .jpg is taken as an image path; anything else is
			// sent as text.
			if (info.endsWith(".png") || info.endsWith(".jpg"))
				image = info;
			else
				text = info;
		}

		// Without a url, empty text falls back to the title and then to the image's file name. For
		// example, {"image":"/sd/a.png"} shares the image with text "a.png".
		if (url == null || url.length() == 0)
		{
			if (text == null || text.length() == 0)
			{
				if (title != null && title.length() != 0)
					text = title;
				else if (image == null)
					text = null;
				else
				{
					// fall back to the image's file name
					int pos = image.lastIndexOf("/");
					if (pos < 0)
						text = image;
					else
						text = image.substring(pos + 1);
				}
			}
			if (image == null || image.length() == 0)
				share.shareText(CommonTool.appContext(), text);
			else
				share.shareImage(CommonTool.appContext(), image, text);
		}
		else
		{
			if (title == null)
				title = "";
			// A url ending in .mp3 or .wav is shared as music and any other url as a webpage, with
			// a missing title sent as "".
			if (url.endsWith(".mp3") || url.endsWith(".wav"))
				share.shareMusic(CommonTool.appContext(), text, title, image, url);
			else
			share.shareWebpage(CommonTool.appContext(), text, title, image, url);
		}
	}
}
