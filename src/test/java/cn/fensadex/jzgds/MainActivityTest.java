package cn.fensadex.jzgds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.fensadex.common.CommonTool;
import cn.fensadex.common.Constant;

/** The app starts, loads its home page, injects the bridge and handles back. */
public class MainActivityTest extends AppTestCase
{
	@Test
	public void startsLoadsHomePageAndInjectsTheBridge()
	{
		assertEquals("app://m/index.html", lastLoaded(main));
		View root = (View) main.getParent();
		// The root view stays invisible until its page has finished loading and 1000 ms more have
		// passed.
		assertEquals(View.INVISIBLE, root.getVisibility());

		finishPage(main, "app://m/index.html");
		String script = lastLoaded(main);
		assertTrue(script.startsWith("javascript:function setResult"));
		// Each bridge object must appear in the injected script, as well as the names of the
		// recording calls.
		for (String object : new String[] { "var app=", "var dbi=", "var fso=", "var main=", "startRecord stopRecord" })
			assertTrue(object, script.contains(object));
		assertTrue(script.contains("window.open=function(url,name){main.open(url,name)}"));

		later(999);
		// At 999 ms after the page finished, the root is still hidden; one more millisecond shows
		// it.
		assertEquals(View.INVISIBLE, root.getVisibility());
		later(1);
		assertEquals(View.VISIBLE, root.getVisibility());
	}

	@Test
	public void backTwiceWithinTwoSecondsFinishes()
	{
		activity.onBackPressed();
		idle();
		assertEquals(activity.getString(R.string.str_exiting), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// The second back comes with no clock change, well within the two seconds, so the activity
		// finishes.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void appPagesComeFromUpdatesBeforeAssets() throws Exception
	{
		// The query string is ignored when looking up the page, and the MIME type comes from the
		// .html name.
		WebResourceResponse asset = shadowOf(main).getWebViewClient().shouldInterceptRequest(main, "app://m/index.html?x=1");
		assertTrue(CommonTool.readStream(asset.getData(), "utf-8").contains("<h1>"));
		assertEquals("text/html", asset.getMimeType());

		// A file of the same name in Updates is served before the asset.
		File updated = new File(Constant.BASE_FOLDER, Constant.APP_DIR_UPDATES + "index.html");
		FileOutputStream out = new FileOutputStream(updated);
		out.write("updated page".getBytes("utf-8"));
		out.close();
		WebResourceResponse page = shadowOf(main).getWebViewClient().shouldInterceptRequest(main, "app://m/index.html");
		assertEquals("updated page", CommonTool.readStream(page.getData(), "utf-8"));

		// Unknown app pages and other schemes return null, so the WebView loads them itself.
		assertNull(shadowOf(main).getWebViewClient().shouldInterceptRequest(main, "app://m/missing.html"));
		assertNull(shadowOf(main).getWebViewClient().shouldInterceptRequest(main, "https://example.org/"));
	}
}
