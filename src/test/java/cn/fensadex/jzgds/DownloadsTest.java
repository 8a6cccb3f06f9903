/*
 * Tests updates and downloads through the page bridge, against a local UpdateServer that serves
 * zips from a temporary folder. Before each test, a server for project "jzgds" starts and the
 * app's update_url is pointed at it through the bridge. serve can swap in a server for another
 * project partway through a test. Each test writes zips into the folder, starts an update by a
 * bridge call or a Wi-Fi broadcast, then polls either the main page's last loaded script for
 * app_download or the shared preferences for stored dates. The server stops after each test.
 */
package cn.fensadex.jzgds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.fensadex.common.AppObject;
import cn.fensadex.common.CommonTool;
import cn.fensadex.common.Constant;
import cn.fensadex.common.DownloadManager;
import cn.fensadex.stubs.UpdateServer;

/** Updates from the update server, the Wi-Fi update, showDownload and the download list. */
public class DownloadsTest extends AppTestCase
{
	/**
	 * A fresh temporary directory for each test; the server serves from it and zip writes into it.
	 */
	File folder;
	UpdateServer server;
	String address;
	SharedPreferences config;

	@Before
	public void startServer() throws Exception
	{
		folder = Files.createTempDirectory("updates").toFile();
		serve("jzgds");
		config = CommonTool.getSharedPreferences();
	}

	/**
	 * Stops any running server first, so only one serves the folder. Port 0 lets the system pick a
	 * free port, which is read back through port().
	 */
	void serve(String project) throws Exception
	{
		if (server != null)
			server.stop();
		server = new UpdateServer(folder, 0, project);
		address = "http://127.0.0.1:" + server.port() + "/";
		// The address is URL-encoded because it travels as one path segment of the bridge call,
		// and its own slashes would otherwise split it.
		bridge(main, "app/0/setValue/update_url/" + URLEncoder.encode(address, "utf-8"));
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** A zip in the server's folder: entry names and texts in turn. */
	File zip(String name, String... entries) throws Exception
	{
		File file = new File(folder, name);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		// Entries come in pairs of name and text; an odd count throws at entries[i + 1].
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			out.write(entries[i + 1].getBytes("utf-8"));
		}
		out.close();
		return file;
	}

	/** Waits for the app to report a download to the main page. */
	String reported() throws Exception
	{
		// Polls up to 500 times at 20 ms, about 10 seconds in all. substring(11) drops
		// "javascript:", so the result reads like "app_download('critical', 'update', false)".
		for (int i = 0; i < 500; i++) {
			String loaded = lastLoaded(main);
			if (loaded.startsWith("javascript:app_download("))
				return loaded.substring(11);
			Thread.sleep(20);
		}
		fail("no app_download");
		// Never reached, because fail throws; the return is only there for the compiler.
		return null;
	}

	@Test
	public void updateIsUnzippedIntoUpdatesAndRunsItsSql() throws Exception
	{
		// The second statement has a ';' inside a string literal. The query below shows that the
		// script is split into statements without breaking 'a;b'.
		zip("critical.zip", "update.sql", "CREATE TABLE news(title TEXT);INSERT INTO news VALUES('a;b')", "page.html", "new page");
		bridge(main, "app/0/update/critical/Critical");
		assertEquals("app_download('critical', 'update', false)", reported());
		assertEquals("new page", CommonTool.readStream(shadowOf(main).getWebViewClient()
				.shouldInterceptRequest(main, "app://m/page.html").getData(), "utf-8"));
		assertEquals("[{\"title\":\"a;b\"}]", bridge(main, "dbi/0/query/SELECT+title+FROM+news"));
	}

	@Test
	public void nothingNewerIsNotDownloadedUnlessRepeated() throws Exception
	{
		File file = zip("critical.zip", "page.html", "new page");
		// Stores the zip's modification time in seconds as the last update, so the served copy is
		// not newer than it.
		config.edit().putInt("lastime_critical", (int)(file.lastModified() / 1000)).commit();
		bridge(main, "app/0/update/critical/Critical");
		// Waits for the download to end rather than for a report, because no report is expected.
		for (int i = 0; i < 500 && DownloadManager.shared().isDownloading("critical"); i++)
			Thread.sleep(20);
		assertFalse(lastLoaded(main).contains("app_download"));
		assertFalse(new File(Constant.BASE_FOLDER, "Updates/page.html").exists());

		// The trailing "true" repeats the update even though nothing is newer.
		bridge(main, "app/0/update/critical/Critical/true");
		assertEquals("app_download('critical', 'update', false)", reported());
	}

	@Test
	public void twoUpdatesAskedTogetherEachStoreTheirOwnDate() throws Exception
	{
		// 8 << 20 is 8,388,608 random bytes, seeded with 1 so runs repeat. This keeps the media
		// download going long enough for the critical update to run alongside it. iso-8859-1 maps
		// each byte to one char so the bytes can be passed as text.
		byte[] noise = new byte[8 << 20];
		new java.util.Random(1).nextBytes(noise);
		File media = zip("media.zip", "big.bin", new String(noise, "iso-8859-1"));
		File critical = zip("critical.zip", "page.html", "new page");
		// Rounded down to whole seconds, so the times set below survive the division by 1000 in
		// the stored ints. The two zips get different times, so a date stored under the wrong key
		// fails the asserts.
		long now = System.currentTimeMillis() / 1000 * 1000;
		media.setLastModified(now - 1000000);
		critical.setLastModified(now - 2000000);
		bridge(main, "app/0/update/media/Media");
		bridge(main, "app/0/update/critical/Critical");
		// Waits up to 1000 × 20 ms, 20 seconds, for both dates to be stored.
		for (int i = 0; i < 1000 && !(config.contains("lastime_media") && config.contains("lastime_critical")); i++)
			Thread.sleep(20);
		assertEquals((int)(media.lastModified() / 1000), config.getInt("lastime_media", 0));
		assertEquals((int)(critical.lastModified() / 1000), config.getInt("lastime_critical", 0));
	}

	/**
	 * A connection that never connects and answers only three headers, taking values in the order
	 * Last-Updated, Project-Name, Project-Update. Any other header name gets null.
	 */
	static HttpURLConnection response(String... values)
	{
		return new HttpURLConnection(null) {
			public String getHeaderField(String name)
			{
				int i = Arrays.asList("Last-Updated", "Project-Name", "Project-Update").indexOf(name);
				return (i < 0) ? null : values[i];
			}
			public void disconnect() { }
			public boolean usingProxy() { return false; }
			public void connect() { }
		};
	}

	@Test
	public void headersAreVettedBeforeTheBody() throws Exception
	{
		DownloadManager.DownloadListener updater = AppObject.shared().AutoUpdater;
		// With the other headers matching, "86400" is refused and "86401" accepted, so the date
		// check is strictly above 86400.
		assertEquals("error: last-updated", updater.willDownload(response("86400", "jzgds", "critical"), "critical"));
		assertEquals("error: project-name", updater.willDownload(response("86401", "other", "critical"), "critical"));
		assertEquals("error: project-update", updater.willDownload(response("86401", "jzgds", "news"), "critical"));
		assertNull(updater.willDownload(response("86401", "jzgds", "critical"), "critical"));

		zip("critical.zip", "page.html", "new page");
		// A server for project "other" sends a Project-Name that does not match. The report's last
		// argument is then true, and nothing is unpacked into Updates.
		serve("other");
		bridge(main, "app/0/update/critical/Critical");
		assertEquals("app_download('critical', 'update', true)", reported());
		assertFalse(new File(Constant.BASE_FOLDER, "Updates/page.html").exists());
	}

	@Test
	public void badZipOrFailingSqlIsAnError() throws Exception
	{
		// A file that is not a zip also ends in a report with true.
		Files.write(new File(folder, "critical.zip").toPath(), "no zip".getBytes());
		bridge(main, "app/0/update/critical/Critical");
		assertEquals("app_download('critical', 'update', true)", reported());

		// Clears the last loaded URL, so reported() cannot return the previous error report.
		main.loadUrl("about:blank");
		zip("critical.zip", "update.sql", "CREATE TABLE news(title TEXT);INSERT INTO nowhere VALUES(1)");
		bridge(main, "app/0/update/critical/Critical");
		assertEquals("app_download('critical', 'update', true)", reported());
		// The failing INSERT leaves no stored date, and the CREATE that ran before it is not kept
		// either.
		assertFalse(config.contains("lastime_critical"));
		assertTrue(bridge(main, "dbi/0/query/SELECT+*+FROM+news").startsWith("no such table"));
	}

	/**
	 * Makes the shadow report a connected Wi-Fi network, then broadcasts CONNECTIVITY_ACTION. idle
	 * runs the looper so the app's receiver handles the broadcast before the method returns.
	 */
	void wifi()
	{
		ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	@Test
	public void wifiStartsTheCriticalUpdate() throws Exception
	{
		zip("critical.zip", "page.html", "new page");
		wifi();
		assertEquals("app_download('critical', 'update', false)", reported());
	}

	@Test
	public void wifiChecksAtMostEveryUpdateTime() throws Exception
	{
		// An update time of 60 seconds. A last try 50 s ago is too recent, so update_trytime stays
		// the same and nothing downloads; a last try 61 s ago passes.
		bridge(main, "app/0/setValue/js_update_time/60");
		int now = (int)(System.currentTimeMillis() / 1000);
		config.edit().putInt("update_trytime", now - 50).commit();
		wifi();
		assertEquals(now - 50, config.getInt("update_trytime", 0));
		assertFalse(DownloadManager.shared().isDownloading("critical"));

		config.edit().putInt("update_trytime", now - 61).commit();
		wifi();
		assertTrue(config.getInt("update_trytime", 0) >= now);
		// No critical.zip was written in this test, so the update that the Wi-Fi check starts
		// reports an error.
		assertEquals("app_download('critical', 'update', true)", reported());
	}

	@Test
	public void showDownloadFetchesIntoTheAppFolderAndListsIt() throws Exception
	{
		zip("report.zip", "a.txt", "a");
		// The name in a download's report is double-quoted, unlike the single-quoted update names.
		assertEquals("true", bridge(main, "app/0/showDownload/" + URLEncoder.encode(address + "report.zip", "utf-8")));
		assertEquals("app_download(\"report.zip\", 'download', false)", reported());
		assertTrue(new File(Constant.BASE_FOLDER, "report.zip").isFile());

		// The download list shows "name: Finished". Clicking an entry starts ACTION_VIEW on the
		// downloaded file.
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("report.zip: Finished", list.getListView().getAdapter().getItem(0).toString());
		shadowOf(list).clickOnItem(0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertTrue(open.getData().getPath().endsWith("/report.zip"));

		assertEquals("true", bridge(main, "app/0/removeDownload/report.zip"));
		assertFalse(new File(Constant.BASE_FOLDER, "report.zip").exists());
		// The file is already gone, so a second remove answers "false".
		assertEquals("false", bridge(main, "app/0/removeDownload/report.zip"));
	}

	@Test
	public void unfinishedDownloadsAreRestoredFromThePreferences() throws Exception
	{
		zip("report.zip", "a.txt", "a");
		// An unfinished download saved in the "downloads" preference. loadFromConfig restarts it,
		// and once it finishes the saved list is written back as "[]".
		config.edit().putString("downloads", "[{name:'report.zip',title:'Report',url:'" + address + "report.zip'}]").commit();
		DownloadManager.shared().loadFromConfig(activity);
		assertEquals("true", bridge(main, "app/0/isDownloading/report.zip"));
		assertEquals("app_download(\"report.zip\", 'download', false)", reported());
		assertTrue(new File(Constant.BASE_FOLDER, "report.zip").isFile());
		assertEquals("[]", config.getString("downloads", null));
	}
}
