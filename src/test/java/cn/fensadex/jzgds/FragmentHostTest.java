/*
 * Tests how BaseActivity hosts fragments, through Host, a subclass whose onCreate adds a
 * WebFragment for the home page. A shadow restores the platform's back handling so back presses
 * pop the fragment back stack. Tests open, reuse and close windows by name, and check that the
 * toolbar, status bar, fullscreen and orientation follow the active fragment. Other tests drive
 * VideoFragment recording with shadow cameras and recorders that act like devices that fail,
 * collecting each video callback's result in answers.
 */
package cn.fensadex.jzgds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import cn.fensadex.common.BaseActivity;
import cn.fensadex.common.BaseFragment;
import cn.fensadex.common.BrowserView;
import cn.fensadex.common.Constant;
import cn.fensadex.common.VideoFragment;
import cn.fensadex.common.WebFragment;

/** An app activity built on BaseActivity hosts WebFragments on a back stack. */
@Config(shadows = FragmentHostTest.PlatformBack.class)
public class FragmentHostTest extends AppTestCase
{
	/** Robolectric's Activity.onBackPressed only finishes; the platform's pops the fragment back stack first. */
	@Implements(Activity.class)
	public static class PlatformBack extends ShadowActivity
	{
		/**
		 * The activity this shadow belongs to; the reflector calls the framework's method on it.
		 */
		@RealObject
		Activity real;

		@Implementation
		protected void onBackPressed()
		{
			// @Direct in Back makes this call the framework's own onBackPressed instead of coming
			// back into this shadow.
			reflector(Back.class, real).onBackPressed();
		}
	}

	@ForType(Activity.class)
	interface Back
	{
		@Direct
		void onBackPressed();
	}

	/** An app's activity, as the README shows it. */
	public static class Host extends BaseActivity
	{
		/** A theme with an action bar, the toolbar that BaseActivity shows and hides (the app's theme has none). */
		@Override
		protected void customSetup()
		{
			setTheme(android.R.style.Theme_Material_Light);
		}

		@Override
		protected void onCreate(Bundle state)
		{
			super.onCreate(state);
			// The test below shows that this fragment becomes the active one only once its page
			// has finished loading.
			new WebFragment(this, "app://m/index.html");
		}
	}

	Host host;

	@Before
	public void startHost()
	{
		// setup runs the activity through create, start and resume. main is reassigned to this
		// host's "main" browser.
		host = Robolectric.buildActivity(Host.class).setup().get();
		main = browser("main");
	}

	int depth()
	{
		// Counts back stack entries only, so the first page alone gives 0 and each page opened
		// above it adds one.
		return host.getFragmentManager().getBackStackEntryCount();
	}

	BrowserView open(String name)
	{
		host.openBrowser("app://m/" + name + ".html", name);
		// Runs the looper so the fragment transaction commits before the browser is looked up by
		// name.
		idle();
		return browser(name);
	}

	@Test
	public void opensPagesOnABackStackAndClosesThem() throws Exception
	{
		assertNull(host.activeFragment());
		finishPage(main, "app://m/index.html");
		assertSame(main, ((WebFragment) host.activeFragment()).getBrowser());
		assertSame(main, host.activeFragment().getView());

		bridge(main, "main/0/open/app%3A%2F%2Fm%2Fa.html/a");
		BrowserView a = browser("a");
		assertEquals("app://m/a.html", lastLoaded(a));
		// opener.navigate from window "a" loads the URL into main, the page that opened it.
		bridge(a, "opener/0/navigate/app%3A%2F%2Fm%2Fb.html");
		assertEquals("app://m/b.html", lastLoaded(main));
		assertEquals(1, depth());
		ViewGroup page = (ViewGroup) host.activeFragment().getView();
		// Clicking the second child of the page's view closes that page, popping it off the back
		// stack.
		page.getChildAt(1).performClick();
		idle();
		assertEquals(0, depth());
		assertSame(main, ((WebFragment) host.activeFragment()).getBrowser());

		// On the last page, back shows the exit toast and does not finish.
		host.onBackPressed();
		idle();
		assertEquals(host.getString(R.string.str_exiting), ShadowToast.getTextOfLatestToast());
		assertFalse(host.isFinishing());
	}

	@Test
	public void reusesAWindowByNameAndClosesIt()
	{
		// Moving the clock 2 s ahead makes main's fragment active without finishPage.
		later(2000);
		assertSame(main, ((WebFragment) host.activeFragment()).getBrowser());
		BrowserView a = open("a");
		open("b");
		assertEquals(2, depth());
		// Opening name "a" again pops "b" above it and reloads the same browser, so depth falls
		// from 2 to 1.
		host.openBrowser("app://m/a2.html", "a");
		idle();
		assertEquals(1, depth());
		assertSame(a, browser("a"));
		assertEquals("app://m/a2.html", lastLoaded(a));
		// "a" is already on top, so the load happens at once with no idle, and no entry is added.
		host.openBrowser("app://m/a3.html", "a");
		assertEquals("app://m/a3.html", lastLoaded(a));
		assertEquals(1, depth());

		// After closeBrowser pops "a", opening "a" again builds a new browser.
		host.closeBrowser();
		idle();
		assertEquals(0, depth());
		BrowserView again = open("a");
		assertNotSame(a, again);
		assertEquals(1, depth());
		host.onBackPressed();
		idle();
		assertEquals(0, depth());
	}

	@Test
	public void statusToolbarAndFullscreenFollowTheActiveFragment()
	{
		later(2000);
		// The action bar is hidden until a fragment asks for its toolbar.
		assertFalse(host.getActionBar().isShowing());
		WebFragment bar = new WebFragment("bar", "app://m/bar.html");
		bar.setToolbarVisible(true);
		host.showFragment(bar, "bar");
		idle();
		assertTrue(host.getActionBar().isShowing());
		WebFragment full = new WebFragment("full", "app://m/full.html");
		// Hiding the status bar makes the host fullscreen and hides the toolbar as well. Back pops
		// to "bar" and brings its state back.
		full.setStatusVisible(false);
		host.showFragment(full, "full");
		idle();
		assertTrue(host.isFullscreen());
		assertFalse(host.getActionBar().isShowing());
		host.onBackPressed();
		idle();
		assertFalse(host.isFullscreen());
		assertTrue(host.getActionBar().isShowing());
	}

	@Test
	public void aFragmentAsksForItsOrientationWhenTheDeviceHoldsAnother()
	{
		later(2000);
		WebFragment wide = new WebFragment("wide", "app://m/wide.html");
		// A landscape fragment requests landscape. After the qualifiers turn the device to
		// landscape, a sensor fragment requests SENSOR.
		wide.setOrientation(BaseFragment.ORIENTATION_LANDSCAPE);
		host.showFragment(wide, "wide");
		idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+land");
		WebFragment free = new WebFragment("free", "app://m/free.html");
		free.setOrientation(BaseFragment.ORIENTATION_SENSOR);
		host.showFragment(free, "free");
		idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, host.getRequestedOrientation());
	}

	/** A fragment whose dialog takes only a name that is not empty. */
	public static class NameForm extends BaseFragment
	{
		@Override
		public boolean onDialogSubmit(Object input)
		{
			// The input is the view passed to dialogBuilder. Returning false keeps the dialog open
			// after its positive button.
			return ((TextView) input).length() > 0;
		}
	}

	@Test
	public void aFragmentsDialogStaysOpenUntilItsInputIsTaken()
	{
		later(2000);
		NameForm form = new NameForm();
		host.showFragment(form, "form");
		idle();
		EditText name = new EditText(host);
		AlertDialog dialog = form.dialogBuilder("Name?", name).show();
		idle();
		// The name is still empty, so the dialog stays open.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(dialog.isShowing());
		name.setText("Li");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void pagesColourTheToolbarTheStatusBarAndTheTitle() throws Exception
	{
		later(2000);
		// %23 is the encoded '#' of each colour.
		bridge(main, "app/0/setToolbarColor/%23112233");
		bridge(main, "app/0/setStatusColor/%23445566");
		bridge(main, "app/0/setTitleColor/%23778899");
		// The action bar container is looked up by its name in the android package.
		View toolbar = host.findViewById(host.getResources().getIdentifier("action_bar_container", "id", "android"));
		assertEquals(Color.parseColor("#112233"), ((ColorDrawable) toolbar.getBackground()).getColor());
		assertEquals(Color.parseColor("#445566"), host.getWindow().getStatusBarColor());
		assertEquals(Color.parseColor("#778899"), ((TextView) host.getActionBar().getCustomView()).getCurrentTextColor());
	}

	@Test
	public void aPagesFullScreenVideoShowsOverTheContentUntilBack()
	{
		later(2000);
		View video = new View(host);
		boolean[] hidden = { false };
		// The callback records when the page's custom view is hidden.
		shadowOf(main).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
		ViewGroup content = (ViewGroup) video.getParent();
		assertEquals(android.R.id.content, content.getId());
		assertEquals(View.GONE, main.getVisibility());
		int flags = host.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Back first leaves the custom view: its callback runs, the view is removed, main is
		// visible again, and no exit toast shows.
		host.onBackPressed();
		assertTrue(hidden[0]);
		assertNull(video.getParent());
		assertEquals(View.VISIBLE, main.getVisibility());
		assertFalse(host.isFullscreen());
		assertNull(ShadowToast.getLatestToast());
	}

	/**
	 * Results of the video callbacks in order: a clip path, or false.
	 */
	List<Object> answers = new ArrayList<>();

	/** A VideoFragment shown as CommonTool.takeVideo shows it, its surface ready and the camera previewing. */
	VideoFragment video(int maxDuration)
	{
		// maxDuration 0 sets no time limit in these tests, while 3000 stops the recording 3
		// seconds after it starts. The surface callbacks are called by hand with 720×1280, then
		// idle runs what they queued.
		VideoFragment video = new VideoFragment();
		video.setCallback((code, result) -> answers.add(result));
		video.putArgument("maxDuration", maxDuration);
		host.showFragment(video, "video");
		idle();
		SurfaceHolder holder = ((SurfaceView) button(video, 0)).getHolder();
		video.surfaceCreated(holder);
		video.surfaceChanged(holder, 0, 720, 1280);
		idle();
		return video;
	}

	static View button(VideoFragment video, int index)
	{
		// The test code uses child 0 as the SurfaceView, child 1 as the record button that starts
		// and stops, and child 2 as cancel.
		return ((ViewGroup) video.getView()).getChildAt(index);
	}

	@Test
	public void videoStopsByItsButtonTimerOrSizeLimitAndAnswersTheClip()
	{
		later(2000);
		// The first clip is stopped by the button. The second stops by its 3000 ms limit: one
		// answer at 2900 ms, then the second by 3000 ms. The third stops when the file size limit
		// is reported.
		VideoFragment video = video(0);
		button(video, 1).performClick();
		button(video, 1).performClick();
		video = video(3000);
		button(video, 1).performClick();
		later(2900);
		assertEquals(1, answers.size());
		later(100);
		video = video(0);
		button(video, 1).performClick();
		video.onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
		idle();
		assertEquals(3, answers.size());
		for (Object clip : answers) {
			// Each clip is an .mp4 directly under the Pictures folder in BASE_FOLDER, and each
			// finished fragment leaves the back stack.
			assertEquals(new File(Constant.BASE_FOLDER, "Pictures"), new File((String) clip).getParentFile());
			assertTrue(clip.toString().endsWith(".mp4"));
		}
		assertEquals(0, depth());
	}

	@Test
	public void videoCanceledOrBackAnswersFalse()
	{
		later(2000);
		VideoFragment video = video(3000);
		button(video, 1).performClick();
		// Cancel while recording answers false, and so does back while recording.
		button(video, 2).performClick();
		video = video(0);
		button(video, 1).performClick();
		host.onBackPressed();
		idle();
		assertEquals(Arrays.asList(false, false), answers);
		assertEquals(0, depth());
	}

	/** As on a device, a recording stopped right after its start has no clip, and stop throws. */
	@Implements(MediaRecorder.class)
	public static class NoClipYet extends ShadowMediaRecorder
	{
		@Implementation
		protected void stop()
		{
			// Makes stop throw as a device does when the recording is stopped right after it
			// starts.
			throw new RuntimeException("stop failed.");
		}
	}

	@Test
	@Config(shadows = NoClipYet.class)
	public void videoStoppedRightAfterItsStartAnswersFalse()
	{
		later(2000);
		VideoFragment video = video(0);
		button(video, 1).performClick();
		button(video, 1).performClick();
		idle();
		assertEquals(Arrays.asList(false), answers);
		assertEquals(0, depth());
	}

	/** As on a device, the camera opens only when no one holds it. */
	@Implements(Camera.class)
	public static class OneCamera extends ShadowCamera
	{
		/**
		 * Static, so it outlives each camera; the test that uses it resets it first.
		 */
		static boolean held;

		@Implementation
		protected static Camera open()
		{
			if (held)
				throw new RuntimeException("Fail to connect to camera service");
			held = true;
			return ShadowCamera.open();
		}

		@Implementation
		protected void release()
		{
			held = false;
			super.release();
		}
	}

	@Test
	@Config(shadows = OneCamera.class)
	public void videoLetsTheCameraGoWhileTheAppIsAwayAndRecordsOnReturn()
	{
		OneCamera.held = false;
		later(2000);
		VideoFragment video = video(0);
		button(video, 1).performClick();
		SurfaceHolder holder = ((SurfaceView) button(video, 0)).getHolder();
		// Losing the surface while recording lets the camera go. Once the surface is back, the
		// button shows the start icon and the interrupted recording has answered nothing.
		video.surfaceDestroyed(holder);
		video.surfaceCreated(holder);
		video.surfaceChanged(holder, 0, 720, 1280);
		assertEquals(R.drawable.ic_record_start, shadowOf(((ImageView) button(video, 1)).getDrawable()).getCreatedFromResId());
		button(video, 1).performClick();
		button(video, 1).performClick();
		idle();
		assertEquals(1, answers.size());
		assertTrue(answers.get(0).toString().endsWith(".mp4"));
		assertEquals(0, depth());
	}

	@Implements(Camera.class)
	public static class NoCamera
	{
		@Implementation
		protected static Camera open()
		{
			// No camera: the fragment answers false, shows the camera error toast and leaves the
			// back stack.
			return null;
		}
	}

	@Test
	@Config(shadows = NoCamera.class)
	public void videoWithoutCameraAnswersFalse()
	{
		later(2000);
		video(0);
		assertEquals(Arrays.asList(false), answers);
		assertEquals(host.getString(R.string.err_open_camera), ShadowToast.getTextOfLatestToast());
		assertEquals(0, depth());
	}
}
