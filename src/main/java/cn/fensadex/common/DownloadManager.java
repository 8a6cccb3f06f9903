package cn.fensadex.common;

import android.app.Activity;

import java.io.File;
import java.net.HttpURLConnection;

/** Downloads and updates, and the download list. */
public class DownloadManager
{
	public static interface DownloadListener
	{
		/** null to go on with the download, else the reason to stop it. */
		public String willDownload(HttpURLConnection response, String name);
		public void didFinished(String name, File file, boolean error);
	}

	private static DownloadManager _manager = new DownloadManager();

	public static DownloadManager shared()
	{
		return _manager;
	}

	public void checkUpdate(String name, String title, boolean repeat, DownloadListener listener)
	{
	}

	public void presentActivity(String url, BrowserView page)
	{
	}

	public void presentActivity(Activity activity)
	{
	}

	public boolean removeByName(String name)
	{
		return false;
	}

	public boolean isDownloading(String name)
	{
		return false;
	}

	public void loadFromConfig(Activity activity)
	{
	}
}
