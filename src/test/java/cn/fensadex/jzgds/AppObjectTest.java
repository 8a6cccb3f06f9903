/*
 * Drives the app object through the same bridge a page's script uses, with requests shaped
 * object/callbackId/method/arguments. It checks the returned strings and the effects on the
 * Activity, toasts, files and started intents. started() turns a request into the intent it
 * launched, unwrapping choosers. The network and device tests feed broadcasts or BrowserView
 * callbacks and read what the page receives.
 */
package cn.fensadex.jzgds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import cn.fensadex.common.AppObject;
import cn.fensadex.common.CommonTool;
import cn.fensadex.common.Constant;
import cn.fensadex.common.PluginManager;

/** The `app` object's values, facts and hand-offs, and device data, as a page calls them. */
public class AppObjectTest extends AppTestCase
{
	@Test
	public void valuesAndFacts() throws Exception
	{
		// The digest and base64 results are compared with fixed expected strings; the base64
		// argument is URL-encoded in the path.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", bridge(main, "app/0/md5/abc"));
		assertEquals("5L2g5aW9IGE=", bridge(main, "app/0/base64/%E4%BD%A0%E5%A5%BD%20a"));
		assertEquals("true", bridge(main, "app/0/setValue/color/red"));
		assertEquals("red", bridge(main, "app/0/getValue/color"));
		// An unset key with no default answers null; when a default follows the key, that default
		// is returned instead.
		assertEquals("null", bridge(main, "app/0/getValue/size"));
		assertEquals("big", bridge(main, "app/0/getValue/size/big"));
		// intValue adds its argument to the stored number and returns the total: 2, then 2+3=5.
		// With no argument it only reads, giving 5.
		assertEquals("2", bridge(main, "app/0/intValue/count/2"));
		assertEquals("5", bridge(main, "app/0/intValue/count/3"));
		assertEquals("5", bridge(main, "app/0/intValue/count"));

		assertEquals("true", bridge(main, "app/0/showToast/hi"));
		assertEquals("hi", ShadowToast.getTextOfLatestToast());
		// showStatus/0 hides the status bar by setting FLAG_FULLSCREEN and answers false;
		// showStatus/1 clears the flag.
		assertEquals("false", bridge(main, "app/0/showStatus/0"));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		bridge(main, "app/0/showStatus/1");
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		bridge(main, "app/0/setOrientation/Landscape");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		// cleanCache must delete the file cached for a URL.
		File cached = CommonTool.cachePathOfURL("http://localhost/a");
		assertTrue(cached.createNewFile());
		assertEquals("true", bridge(main, "app/0/cleanCache"));
		assertFalse(cached.exists());

		String app = PluginManager.objectToScript(AppObject.shared());
		assertTrue(app, app.startsWith("{_KEY:'app',name:'jzgds',title:'Jzgds',appid:'cn.fensadex.jzgds',"));
		assertTrue(app, app.contains(",version:'1.0',") && app.contains("osInfo:{\"name\":\"Android\""));
		assertTrue(app, app.contains("baseUrl:'app://m/'"));
	}

	@Test
	public void networkTypeFollowsConnectivityBroadcasts() throws Exception
	{
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No update check on Wi-Fi now: DownloadsTest covers it.
		CommonTool.getSharedPreferences().edit().putInt("update_trytime", (int)(System.currentTimeMillis() / 1000)).commit();
		// Each connectivity broadcast is followed by idle() so the receiver runs before
		// networkType is read: Wi-Fi answers 1, mobile 2 and no network 0.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("1", bridge(main, "app/0/networkType"));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("2", bridge(main, "app/0/networkType"));
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("0", bridge(main, "app/0/networkType"));
	}

	@Test
	public void missingArgumentsAndUnknownMethodsDoNothing() throws Exception
	{
		// A missing required argument or an unknown method answers "void" and starts no activity.
		// An unknown object answers with its name followed by "not found".
		assertEquals("void", bridge(main, "app/0/md5"));
		assertEquals("void", bridge(main, "app/0/setValue/color"));
		assertEquals("void", bridge(main, "app/0/makeCall"));
		assertEquals("void", bridge(main, "app/0/noSuchMethod/1"));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		assertEquals("nobody not found", bridge(main, "nobody/0/md5/abc"));
	}

	@Test
	public void argumentsReadAsEmpty()
	{
		// CommonTool.isEmpty treats "0", "false" and "null" as empty too, but not "no" or a single
		// space.
		for (String empty : new String[] { null, "", "0", "false", "null" })
			assertTrue(empty, CommonTool.isEmpty(empty));
		for (String value : new String[] { "1", "true", "no", " " })
			assertFalse(value, CommonTool.isEmpty(value));
	}

	/**
	 * Runs a request and returns the Activity intent it started, unwrapping a chooser to the
	 * intent inside so the real action can be checked.
	 */
	private Intent started(String request) throws Exception
	{
		bridge(main, request);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent.getAction().equals(Intent.ACTION_CHOOSER) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
	}

	@Test
	public void handOffsStartTheRightApps() throws Exception
	{
		Intent it = started("app/0/openBrowser/" + Uri.encode("https://example.org/a"));
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("https://example.org/a", it.getDataString());

		it = started("app/0/makeCall/10086");
		assertEquals(Intent.ACTION_DIAL, it.getAction());
		assertEquals("tel:10086", it.getDataString());

		// Comma-separated numbers become semicolon-separated in the smsto: URI, and the message
		// goes in sms_body.
		it = started("app/0/sendSms/" + Uri.encode("111,222") + "/hello");
		assertEquals(Intent.ACTION_SENDTO, it.getAction());
		assertEquals("smsto:111;222", it.getDataString());
		assertEquals("hello", it.getStringExtra("sms_body"));

		it = started("app/0/sendMail/a@b.cn/Subj/Body");
		assertEquals("mailto:a@b.cn", it.getDataString());
		assertEquals("Subj", it.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", it.getStringExtra(Intent.EXTRA_TEXT));
		// With an app registered for ACTION_SENDTO on mailto:, a mail to two addresses resolves to
		// that app and carries both addresses in EXTRA_EMAIL.
		ComponentName mailApp = new ComponentName("org.mail", "org.mail.Compose");
		IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
		mail.addDataScheme("mailto");
		mail.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mailApp);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mailApp, mail);
		it = started("app/0/sendMail/" + Uri.encode("a@b.cn,c@d.cn") + "/Subj");
		assertEquals(mailApp, it.resolveActivity(activity.getPackageManager()));
		assertEquals(2, it.getStringArrayExtra(Intent.EXTRA_EMAIL).length);

		// shareAuto sends plain text through ACTION_SEND.
		it = started("app/0/shareAuto/look");
		assertEquals(Intent.ACTION_SEND, it.getAction());
		assertEquals("look", it.getStringExtra(Intent.EXTRA_TEXT));

		// openSetting and showSetting both open the system settings.
		assertEquals(Settings.ACTION_SETTINGS, started("app/0/openSetting").getAction());
		assertEquals(Settings.ACTION_SETTINGS, started("app/0/showSetting").getAction());

		it = started("app/0/playVideo/" + Uri.encode("http://localhost/v.mp4"));
		assertEquals("video/*", it.getType());
		assertEquals("http://localhost/v.mp4", it.getDataString());
		File video = new File(Constant.BASE_FOLDER, "Pictures/v.mp4");
		assertTrue(video.createNewFile());
		it = started("app/0/playVideo/" + Uri.encode("Pictures/v.mp4"));
		assertEquals(Uri.fromFile(video), it.getData());
		assertEquals("false", bridge(main, "app/0/playVideo/" + Uri.encode("Pictures/none.mp4")));
	}

	@Test
	public void deviceDataReachesThePage()
	{
		// Data is written into a JavaScript call with quote, newline and backslash escaped; a null
		// id calls onDisconnect with no argument.
		main.onReceive(3, "it's\na\\b");
		assertEquals("javascript:dev.onReceive(3,'it\\'s\\na\\\\b')", lastLoaded(main));
		main.onDisconnect("dev'1");
		assertEquals("javascript:dev.onDisconnect('dev\\'1')", lastLoaded(main));
		main.onDisconnect(null);
		assertEquals("javascript:dev.onDisconnect()", lastLoaded(main));
	}
}
