package cn.fensadex.jzgds;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.fensadex.common.AppObject;
import cn.fensadex.common.BrowserView;
import cn.fensadex.common.CommonTool;
import cn.fensadex.common.DbiObject;
import cn.fensadex.common.DownloadManager;
import cn.fensadex.common.FsoObject;
import cn.fensadex.common.NetworkStatus;
import cn.fensadex.common.PluginManager;

/**
 * Starts MainActivity as Android would, each test with the app's singletons new, as in a new process.
 * Robolectric's WebView runs no script, so tests play the page: they call the bridge and the WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected BrowserView main;

	@Before
	public void startApp() throws Exception
	{
		controller = Robolectric.buildActivity(MainActivity.class);
		// The context is set before the singletons are rebuilt and before setup runs.
		CommonTool.setAppContext(controller.get());
		// Each singleton left by an earlier test is replaced, so no value, listener or plugin
		// carries over.
		for (Class<?> c : new Class<?>[] { NetworkStatus.class, DownloadManager.class, DbiObject.class,
				FsoObject.class, AppObject.class, PluginManager.class })
			renew(c);
		// This runs before setup, so preferences are in place when MainActivity's start reads
		// them.
		beforeStart();
		controller.setup();
		activity = controller.get();
		main = browser("main");
	}

	/** Runs before MainActivity starts: preferences that the start reads. */
	protected void beforeStart()
	{
	}

	private static void renew(Class<?> type) throws Exception
	{
		for (Field field : type.getDeclaredFields()) {
			// Only a static field of the class's own type counts as the singleton. It is rebuilt
			// through the no-argument constructor, even a private one.
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
				Constructor<?> constructor = type.getDeclaredConstructor();
				constructor.setAccessible(true);
				field.setAccessible(true);
				field.set(null, constructor.newInstance());
			}
		}
	}

	protected static BrowserView browser(String name)
	{
		return (BrowserView) PluginManager.shared().objectForKey(name);
	}

	/** What a page's script call gets back: `_jself.bridge("jself:/" + request)`. */
	protected static String bridge(BrowserView view, String request) throws Exception
	{
		// Reflection calls whatever object the view registered as _jself, without depending on its
		// class.
		Object bridge = shadowOf(view).getJavascriptInterface("_jself");
		Method method = bridge.getClass().getMethod("bridge", String.class);
		method.setAccessible(true);
		String result = (String) method.invoke(bridge, "jself:/" + request);
		// idle runs posted work, so the test sees the call's effects.
		idle();
		return result;
	}

	/** The WebView finishes loading a page, as the real one reports it. */
	protected static void finishPage(BrowserView view, String url)
	{
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		idle();
	}

	/** The script or URL that the app last loaded into the page. */
	protected static String lastLoaded(BrowserView view)
	{
		idle();
		// idle first, so loads posted by the last call are counted.
		return shadowOf(view).getLastLoadedUrl();
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The main looper's clock moves on by ms, running what falls due. */
	protected static void later(int ms)
	{
		// Timed work, such as a playback ending, runs only as this clock advances.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
