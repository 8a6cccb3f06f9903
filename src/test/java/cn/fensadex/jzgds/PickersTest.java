/*
 * Tests the bridge calls that open date and time pickers, the camera and the gallery, and the
 * page's file input. Dialogs are found through ShadowDialog and confirmed or canceled by their
 * buttons. Requests to other apps are taken from the shadow activity and answered through
 * receiveResult by answerRequest. The app answers the page by loading an app._result script with
 * the call id, which result builds for comparison.
 */
package cn.fensadex.jzgds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import cn.fensadex.common.BaseActivity;
import cn.fensadex.common.CommonTool;
import cn.fensadex.common.Constant;
import cn.fensadex.common.VideoFragment;

/** The date and time pickers, the camera, the gallery, the page's file input. */
public class PickersTest extends AppTestCase
{
	/**
	 * Holds the code and result of a callback from a direct CommonTool call.
	 */
	private Object[] answer;

	private static String result(int callid, String value)
	{
		// Quotes the value with CommonTool.quote, so the expected script matches the app's own
		// quoting.
		return "javascript:app._result(" + callid + "," + CommonTool.quote(value) + ")";
	}

	/** The request that the app started, answered as the other app would. */
	private Intent answerRequest(int requestCode, int resultCode, Intent data)
	{
		// Takes the next request the activity started for a result, checks its request code,
		// delivers the answer and idles so the app's handler runs. The intent is returned so tests
		// can read its extras.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, request.requestCode);
		shadowOf(activity).receiveResult(request.intent, resultCode, data);
		idle();
		return request.intent;
	}

	@Test
	public void pickersShowTheCurrentValueAndAnswerInItsFormat() throws Exception
	{
		// The date "2024/1/05" travels with encoded slashes; its day 5 is read despite the leading
		// zero.
		bridge(main, "app/11/pickDate/2024%2F1%2F05/Birthday");
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals("Birthday", shadowOf(date).getTitle());
		assertEquals(5, date.getDatePicker().getDayOfMonth());
		// Months are zero-based in updateDate, so 11 is December and the answer is "2025/12/31".
		date.updateDate(2025, 11, 31);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(result(11, "2025/12/31"), lastLoaded(main));

		bridge(main, "app/12/pickTime");
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Hour 7 and minute 5 are answered zero-padded as "07:05".
		time.updateTime(7, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(result(12, "07:05"), lastLoaded(main));

		// "null" opens the picker on today's date, and its negative button answers "canceled".
		bridge(main, "app/13/pickDate/null");
		date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), date.getDatePicker().getYear());
		date.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(result(13, "canceled"), lastLoaded(main));
	}

	@Test
	public void takePhotoAnswersThePhotosAppPath() throws Exception
	{
		bridge(main, "app/11/takePhoto");
		// The photo goes to the URI in EXTRA_OUTPUT. The answer is its path under BASE_FOLDER,
		// "Pictures/" plus the file name.
		Uri output = answerRequest(Constant.REQ_TAKE_IMAGE, Activity.RESULT_OK, null).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File photo = new File(output.getPath());
		assertEquals(new File(Constant.BASE_FOLDER, Constant.APP_DIR_PICTURES), photo.getParentFile());
		assertEquals(result(11, "Pictures/" + photo.getName()), lastLoaded(main));
	}

	@Test
	public void eachRequestCodeAnswersItsOwnCallbackAndCancelAnswersCanceled() throws Exception
	{
		bridge(main, "app/11/pickImage");
		// A picked image answers the path of the returned data URI.
		answerRequest(Constant.REQ_PICK_IMAGE, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.jpg")));
		assertEquals(result(11, "/sdcard/a.jpg"), lastLoaded(main));

		bridge(main, "app/12/takeVideo");
		Intent video = answerRequest(Constant.REQ_TAKE_VIDEO, Activity.RESULT_OK, null);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
		assertEquals(result(12, "Pictures/" + new File(video.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath()).getName()), lastLoaded(main));

		final Uri[][] chosen = { null };
		// Only createIntent matters to the chooser here; the other methods return empty values.
		WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
			public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[0]; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
		};
		ValueCallback<Uri[]> files = value -> chosen[0] = value;
		shadowOf(main).getWebChromeClient().onShowFileChooser(main, files, params);
		answerRequest(Constant.REQ_SELECT_FILE, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/b.txt")));
		assertArrayEquals(new Uri[] { Uri.parse("file:///sdcard/b.txt") }, chosen[0]);

		shadowOf(main).getWebChromeClient().onShowFileChooser(main, files, params);
		// A canceled choice gives the page's callback null.
		answerRequest(Constant.REQ_SELECT_FILE, Activity.RESULT_CANCELED, null);
		assertEquals(null, chosen[0]);

		// A canceled photo answers code -1 with "canceled".
		CommonTool.takeImage(null, (errcode, result) -> answer = new Object[] { errcode, result });
		answerRequest(Constant.REQ_TAKE_IMAGE, Activity.RESULT_CANCELED, null);
		assertArrayEquals(new Object[] { -1, "canceled" }, answer);
	}

	@Test
	public void takeVideoInABaseActivityShowsVideoFragment()
	{
		// A plain BaseActivity as the current activity; takeVideo then shows a VideoFragment.
		BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
		CommonTool.takeVideo(null, (errcode, result) -> answer = new Object[] { errcode, result });
		idle();
		assertTrue(host.activeFragment() instanceof VideoFragment);
	}
}
