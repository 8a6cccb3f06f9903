package cn.fensadex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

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

	private static final int DOWNLOADING = 0;
	private static final int FINISHED = 1;
	private static final int FAILED = 2;

	/** A download started by showDownload reports to the page that asked. */
	private static class PageReporter implements DownloadListener
	{
		private final BrowserView _page;

		PageReporter(BrowserView page)
		{
			_page = page;
		}

		public String willDownload(HttpURLConnection response, String name)
		{
			return null;
		}

		public void didFinished(String name, File file, boolean error)
		{
			_page.runJscript("app_download(" + CommonTool.quote(name) + ", 'download', " + error + ")");
		}
	}

	private class Download implements Runnable
	{
		final String name;
		final String title;
		final String url;
		final boolean update;
		final File file;
		DownloadListener listener;
		volatile int state = DOWNLOADING;
		volatile int percent = 0;
		volatile boolean stopped = false;
		volatile HttpURLConnection conn = null;

		Download(String name, String title, String url, boolean update, DownloadListener listener)
		{
			this.name = name;
			this.title = title;
			this.url = url;
			this.update = update;
			this.listener = listener;
			file = new File(Constant.BASE_FOLDER, (update ? Constant.APP_DIR_CACHES + name + ".zip" : name));
		}

		public void run()
		{
			boolean error = true;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setRequestProperty("User-Agent", Constant.USER_AGENT);
				int code = conn.getResponseCode();
				if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {  // nothing newer: nothing to download
					remove(this);
					return;
				}
				String refused = (code != HttpURLConnection.HTTP_OK) ? "status code " + code : listener.willDownload(conn, name);
				if (refused != null)
					throw new IOException(refused);
				receive(conn.getInputStream(), conn.getContentLength());
				error = false;
			} catch (Exception e) {
				CommonTool.log(Log.WARN, "download " + name + ": " + e.getMessage());
			} finally {
				if (conn != null)
					conn.disconnect();
			}
			if (stopped) {
				file.delete();
				return;
			}
			state = error ? FAILED : FINISHED;
			saveConfig();
			refresh();
			listener.didFinished(name, file, error);
		}

		private void receive(InputStream in, long length) throws IOException
		{
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int count;
				while (!stopped && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					done += count;
					if (length > 0 && done * 100 / length != percent) {
						percent = (int)(done * 100 / length);
						refresh();
					}
				}
			} finally {
				out.close();
				in.close();
			}
		}

		/** The line of the download list: the title and the state. */
		public String toString()
		{
			Activity activity = CommonTool.appContext();
			if (state == DOWNLOADING)
				return title + ": " + activity.getString(R.string.str_downing, percent);
			return title + ": " + activity.getString(state == FINISHED ? R.string.str_updated : R.string.str_failure);
		}
	}

	private final List<Download> _downloads = new ArrayList<Download>();
	private volatile ArrayAdapter<Download> _adapter = null;
	/** Updates run one after another: AppObject's AutoUpdater keeps one update's date at a time. */
	private final ExecutorService _updates = Executors.newSingleThreadExecutor();

	private Download find(String name)
	{
		synchronized (_downloads) {
			for (Download download : _downloads) {
				if (download.name.equals(name))
					return download;
			}
		}
		return null;
	}

	/** Adds the download in place of a finished or failed one of its name and starts it; none while that name is downloading. */
	private void begin(Download download)
	{
		synchronized (_downloads) {
			Download old = find(download.name);
			if (old != null) {
				if (old.state == DOWNLOADING)
					return;
				_downloads.remove(old);
			}
			_downloads.add(download);
		}
		start(download);
	}

	private void start(Download download)
	{
		if (download.listener == null) {  // restored from the preferences
			download.listener = download.update ? AppObject.shared().AutoUpdater
					: new PageReporter((BrowserView)PluginManager.shared().objectForKey("main"));
		}
		download.state = DOWNLOADING;
		download.percent = 0;
		saveConfig();
		refresh();
		if (download.update)
			_updates.execute(download);
		else
			new Thread(download).start();
	}

	private void remove(Download download)
	{
		synchronized (_downloads) {
			_downloads.remove(download);
		}
		saveConfig();
		refresh();
	}

	/** Keeps the downloads not finished in the preferences, for loadFromConfig at the next start. */
	private void saveConfig()
	{
		JSONArray all = new JSONArray();
		synchronized (_downloads) {
			for (Download download : _downloads) {
				if (download.state != DOWNLOADING)
					continue;
				try {
					all.put(new JSONObject().put("name", download.name).put("title", download.title)
							.put("url", download.url).put("update", download.update));
				} catch (Exception e) {
				}
			}
		}
		CommonTool.getSharedPreferences().edit().putString("downloads", all.toString()).commit();
	}

	/** Shows the downloads' new states in the list, when it is shown. */
	private void refresh()
	{
		final ArrayAdapter<Download> adapter = _adapter;
		if (adapter == null)
			return;
		CommonTool.appContext().runOnUiThread(new Runnable() {
			public void run() {
				adapter.clear();
				synchronized (_downloads) {
					adapter.addAll(_downloads);
				}
			}
		});
	}

	/** Update `name` from `<update_url><name>.zip?lastime=N`; the server answers 304 when it has nothing newer. */
	public void checkUpdate(String name, String title, boolean repeat, DownloadListener listener)
	{
		SharedPreferences config = CommonTool.getSharedPreferences();
		String address = config.getString("update_url", null);
		if (address == null) {
			address = CommonTool.getString(R.string.app_url);
			address = address.substring(0, address.lastIndexOf('/') + 1);
		}
		int lastime = repeat ? 0 : config.getInt("lastime_" + name, 0);
		begin(new Download(name, title, address + name + ".zip?lastime=" + lastime, true, listener));
	}

	/** Downloads the file at the URL into the app folder and shows the download list. */
	public void presentActivity(String url, BrowserView page)
	{
		String name = new File("" + Uri.parse(url).getLastPathSegment()).getName();
		begin(new Download(name, name, url, false, new PageReporter(page)));
		presentActivity((Activity)page.getContext());
	}

	/** The download list: touching a finished download opens it, a failed one downloads it again. */
	public void presentActivity(final Activity activity)
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				final ArrayAdapter<Download> adapter = new ArrayAdapter<Download>(activity, android.R.layout.simple_list_item_1);
				synchronized (_downloads) {
					adapter.addAll(_downloads);
				}
				_adapter = adapter;
				new AlertDialog.Builder(activity).setTitle(R.string.str_download)
						.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Download download = adapter.getItem(which);
						if (download.state == FAILED) {
							start(download);
						} else if (download.state == FINISHED && download.file.isFile()) {
							Intent it = new Intent(Intent.ACTION_VIEW);
							it.setDataAndType(Uri.fromFile(download.file), CommonTool.mimeOf(download.name));
							try {
								activity.startActivity(it);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}).show();
			}
		});
	}

	/** Stops the download of that name if it runs, and removes it and its file; false when there is none. */
	public boolean removeByName(String name)
	{
		Download download = find(name);
		if (download == null)
			return false;
		download.stopped = true;
		HttpURLConnection conn = download.conn;
		if (conn != null)
			conn.disconnect();
		download.file.delete();
		remove(download);
		return true;
	}

	public boolean isDownloading(String name)
	{
		Download download = find(name);
		return download != null && download.state == DOWNLOADING;
	}

	/** Takes back the downloads that the last run left unfinished, and starts them again once the activity is up. */
	public void loadFromConfig(Activity activity)
	{
		final List<Download> restored = new ArrayList<Download>();
		try {
			JSONArray all = new JSONArray(CommonTool.getSharedPreferences().getString("downloads", "[]"));
			for (int i = 0; i < all.length(); i++) {
				JSONObject one = all.getJSONObject(i);
				restored.add(new Download(one.getString("name"), one.getString("title"),
						one.getString("url"), one.optBoolean("update"), null));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		synchronized (_downloads) {
			_downloads.addAll(restored);
		}
		new Handler(activity.getMainLooper()).post(new Runnable() {
			public void run() {
				for (Download download : restored)
					start(download);
			}
		});
	}
}
