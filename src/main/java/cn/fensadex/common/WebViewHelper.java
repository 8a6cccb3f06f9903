package cn.fensadex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/** Sets up a BrowserView: its settings, the app:// pages, the bridge after each page, video and file input. */
public class WebViewHelper
{
	public static final String APP_SCHEME = "app://m/";

	@SuppressLint("SetJavaScriptEnabled")
	public static void initialize(BrowserView browser)
	{
		WebSettings settings = browser.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		browser.setWebViewClient(new AppClient());
		browser.setWebChromeClient(new ChromeClient(browser));
	}

	/** The page of an app:// URL: from Updates/ under the app folder first, else from the assets. */
	public static InputStream openAppPage(String url)
	{
		String path = url.substring(APP_SCHEME.length());
		int end = path.indexOf('?');
		if (end < 0)
			end = path.indexOf('#');
		if (end >= 0)
			path = path.substring(0, end);
		// Any failure to open either source yields null.
		try {
			File file = new File(Constant.BASE_FOLDER, Constant.APP_DIR_UPDATES + path);
			if (file.isFile())
				return new FileInputStream(file);
			return CommonTool.openAssets(path);
		} catch (Exception e) {
			return null;
		}
	}

	private static class AppClient extends WebViewClient
	{
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			if (!url.startsWith(APP_SCHEME))
				return null;
			InputStream page = openAppPage(url);
			// The MIME type comes from the URL's name and the charset from Constant.APP_CHARSET.
			return (page == null) ? null : new WebResourceResponse(CommonTool.mimeOf(url), Constant.APP_CHARSET, page);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			((BrowserView)view).completeNavigate(url);
		}
	}

	private static class ChromeClient extends WebChromeClient
	{
		private final BrowserView _browser;

		ChromeClient(BrowserView browser)
		{
			_browser = browser;
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback)
		{
			Context context = _browser.getContext();
			// Without an Activity that can show the view, the callback is told at once that the
			// view was hidden.
			if (context instanceof BrowserView.IShowVideo)
				((BrowserView.IShowVideo)context).onShowCustomView(view, callback);
			else
				callback.onCustomViewHidden();
		}

		@Override
		public void onHideCustomView()
		{
			Context context = _browser.getContext();
			if (context instanceof BrowserView.IShowVideo)
				((BrowserView.IShowVideo)context).onHideCustomView();
		}

		/** A page's file input: the chooser goes through request 800, and the chosen file goes back to the page. */
		@Override
		public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback, FileChooserParams params)
		{
			// The listener is registered before the chooser starts, so the result for
			// REQ_SELECT_FILE finds it. A nonzero code or a null result answers null, which ends
			// the page's pending file input.
			PluginManager.shared().addListener(Constant.REQ_SELECT_FILE, new IAsyncResult() {
				public void onResult(int errcode, Object result) {
					if (errcode == 0 && result != null)
						filePathCallback.onReceiveValue(new Uri[] { Uri.fromFile(new File(result.toString())) });
					else
						filePathCallback.onReceiveValue(null);
				}
			});
			((Activity)_browser.getContext()).startActivityForResult(params.createIntent(), Constant.REQ_SELECT_FILE);
			// Returning true tells the WebView that the app shows the chooser and will answer the
			// callback.
			return true;
		}
	}
}
