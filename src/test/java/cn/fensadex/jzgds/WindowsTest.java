/*
 * Opens, navigates and closes BrowserView windows by sending bridge requests addressed to an
 * object: win, main, opener or a window's own name. finishPage stands for a page finishing its
 * load, and browser(name) finds a window. Windows are children of main's parent and stack in child
 * order, with a close button as the last child. The tests also cover how relative URLs resolve,
 * the three back-key modes set by setGoBack, and saveImage. For saveImage, CapturingWebView gives
 * the capture a picture to write.
 */
package cn.fensadex.jzgds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Picture;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import cn.fensadex.common.BrowserView;
import cn.fensadex.common.Constant;

/** Each window's object, the window stack of WebActivity, opener, back actions and saveImage. */
public class WindowsTest extends AppTestCase
{
	private BrowserView open(BrowserView from, String url, String name) throws Exception
	{
		// The window is opened from the given view, then its page is marked finished at h.test so
		// that the window becomes visible.
		bridge(from, "win/0/open/" + url + "/" + name);
		BrowserView view = browser(name);
		finishPage(view, "http://h.test/" + url);
		return view;
	}

	/** The window on top of the stack: the last BrowserView child. */
	private BrowserView top()
	{
		ViewGroup root = (ViewGroup) main.getParent();
		// The loop has no lower bound; it can stop no later than main, which is itself a
		// BrowserView child of this root.
		for (int i = root.getChildCount() - 1; ; i--)
			if (root.getChildAt(i) instanceof BrowserView)
				return (BrowserView) root.getChildAt(i);
	}

	@Test
	public void pageOpensAWindowThatCallsItsOpenerAndCloses() throws Exception
	{
		finishPage(main, "http://h.test/index.html");
		bridge(main, "main/0/open/b.html/second");
		BrowserView second = browser("second");
		// A new window stays hidden until its first page finishes loading.
		assertEquals(View.GONE, second.getVisibility());
		assertEquals("http://h.test/b.html", lastLoaded(second));

		finishPage(second, "http://h.test/b.html");
		assertEquals(View.VISIBLE, second.getVisibility());
		assertSame(second, top());
		// After the load, the window gets a script defining its named object with _KEY and its _fn
		// method list, and mapping window.close to that object's close.
		String script = lastLoaded(second);
		assertTrue(script.contains("var second={_KEY:'second'"));
		assertTrue(script.contains("window.close=function(){second.close()}"));
		assertTrue(script.contains("_fn:'open close navigate goBack goForward'"));

		bridge(second, "opener/0/navigate/c.html");
		assertEquals("http://h.test/c.html", lastLoaded(main));
		// goBack counts as an invocation only when the WebView can go back, so this is set first.
		shadowOf(main).setCanGoBack(true);
		bridge(second, "opener/0/goBack");
		assertEquals(1, shadowOf(main).getGoBackInvocations());

		bridge(second, "second/0/close");
		assertNull(second.getParent());
		assertSame(main, top());
	}

	@Test
	public void windowStackReusesNamesAndCloseReturnsToTheWindowBelow() throws Exception
	{
		ViewGroup root = (ViewGroup) main.getParent();
		BrowserView a = open(main, "a.html", "a");
		BrowserView b = open(a, "b.html", "b");
		assertSame(a, b.getOpener());
		// Opening the name "a" again reuses window a and moves it to the top; the four children
		// are main, a, b and the close button.
		open(main, "c.html", "a");
		assertSame(a, top());
		assertEquals(4, root.getChildCount());

		bridge(main, "win/0/open/d.html/a");
		// Opening an existing name, from main or from that window itself, loads the URL into that
		// window.
		assertEquals("http://h.test/d.html", lastLoaded(a));
		bridge(a, "win/0/open/e.html/a");
		assertEquals("http://h.test/e.html", lastLoaded(a));

		bridge(a, "win/0/close");
		assertSame(b, top());
		// The close button is the root's last child; it is shown while a window above main is on
		// top.
		View closeButton = root.getChildAt(root.getChildCount() - 1);
		assertEquals(View.VISIBLE, closeButton.getVisibility());
		closeButton.performClick();
		assertSame(main, top());
		assertEquals(View.GONE, closeButton.getVisibility());
		finishPage(main, "http://h.test/f.html");
		// Loading a new page in main does not show the close button again.
		assertEquals(View.GONE, closeButton.getVisibility());

		// Neither main's own close nor the activity's closeBrowser removes main from the root.
		bridge(main, "main/0/close");
		activity.closeBrowser();
		assertSame(root, main.getParent());
		assertSame(main, top());
	}

	@Test
	public void relativeUrlsResolveAgainstTheCurrentPage() throws Exception
	{
		// Each case gives the current page, the URL-encoded argument and the URL expected to load.
		// A leading %2F resolves against the host root, a bare host still gets a slash, and an
		// absolute URL passes through unchanged.
		String[][] cases = {
				{ "http://h.test/dir/index.html", "p.html", "http://h.test/dir/p.html" },
				{ "http://h.test/dir/index.html", "%2Fp.html", "http://h.test/p.html" },
				{ "http://h.test", "p.html", "http://h.test/p.html" },
				{ "app://m/index.html", "sub%2Fp.html", "app://m/sub/p.html" },
				{ "app://m/index.html", "%2Fp.html", "app://m/p.html" },
				{ "app://m/index.html", "https%3A%2F%2Fo.test%2Fq", "https://o.test/q" } };
		for (String[] c : cases) {
			finishPage(main, c[0]);
			bridge(main, "win/0/navigate/" + c[1]);
			assertEquals(c[2], lastLoaded(main));
		}
	}

	@Test
	public void setGoBackDecidesWhatTheBackKeyDoes() throws Exception
	{
		// With true, the back key goes back in main's history.
		bridge(main, "win/0/setGoBack/true");
		shadowOf(main).setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadowOf(main).getGoBackInvocations());

		// With "dialog", the back key shows an alert dialog; any other string is run in the page
		// as JavaScript.
		bridge(main, "win/0/setGoBack/dialog");
		activity.onBackPressed();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		bridge(main, "win/0/setGoBack/history.go(-2)");
		activity.onBackPressed();
		assertEquals("javascript:history.go(-2)", lastLoaded(main));
	}

	/** Robolectric's WebView captures no picture (null): this one captures a 4x4 page. */
	@Implements(WebView.class)
	public static class CapturingWebView extends ShadowWebView
	{
		@Implementation
		protected Picture capturePicture()
		{
			Picture picture = new Picture();
			// A red 4x4 picture gives saveImage something to write.
			picture.beginRecording(4, 4).drawColor(Color.RED);
			picture.endRecording();
			return picture;
		}
	}

	@Test
	@Config(shadows = CapturingWebView.class)
	public void saveImageWritesAnAppFileOnlyInsideTheAppFolder() throws Exception
	{
		// A path relative to BASE_FOLDER is written and answers true.
		bridge(main, "win/11/saveImage/Pictures%2Fshot.png");
		assertEquals("javascript:win._result(11,true)", lastLoaded(main));
		assertTrue(new File(Constant.BASE_FOLDER, "Pictures/shot.png").isFile());

		// A path that climbs out with ../ answers false, and so does a call with no path.
		bridge(main, "win/12/saveImage/..%2F..%2Fshot.png");
		assertEquals("javascript:win._result(12,false)", lastLoaded(main));
		bridge(main, "win/13/saveImage");
		assertEquals("javascript:win._result(13,false)", lastLoaded(main));
	}
}
