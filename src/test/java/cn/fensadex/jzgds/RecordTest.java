/*
 * Drives the record dialog that app.startRecord opens, pressing and releasing its record button
 * and using its play, ok, back and cancel actions. Each test checks what reaches the page as
 * app._result for request 11. LoudRecorder replaces MediaRecorder for the whole class; its static
 * micBusy and stopFails flags let a test make the microphone busy or the stop throw.
 * quietMicrophone clears both flags before each test, because static state would otherwise carry
 * from one test to the next. Two tests call AndroidCodec directly and the bridge's stopRecord.
 */
package cn.fensadex.jzgds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import cn.fensadex.common.AndroidCodec;
import cn.fensadex.common.AudioRecorder;
import cn.fensadex.common.Constant;
import cn.fensadex.common.PluginManager;
import cn.fensadex.common.R;

/** A page's app.startRecord() opens the record dialog; what is recorded there goes back to the page. */
@Config(shadows = RecordTest.LoudRecorder.class)
public class RecordTest extends AppTestCase
{
	/**
	 * A microphone that hears something: Robolectric's recorder reports no amplitude. Like the
	 * platform's, it prepares only with an output file, and a test can make the microphone busy or
	 * the stop fail, as after a very short press.
	 */
	@Implements(MediaRecorder.class)
	public static class LoudRecorder extends ShadowMediaRecorder
	{
		/**
		 * These are static, so they are shared by every recorder the code under test creates
		 * during a test.
		 */
		static boolean micBusy, stopFails;

		@Implementation
		protected int getMaxAmplitude()
		{
			// With this fixed amplitude, the dialog shows wave_4 half a second after the press in
			// holdToRecordPlayBackAndKeepIt.
			return 20000;
		}

		@Implementation
		protected void setAudioSource(int source)
		{
			// theCodecRecordsAgainAfterAStopAndRefusesABusyMicrophone expects this throw to make
			// startRecord return false and show err_open_audio as a toast.
			if (micBusy)
				throw new RuntimeException("setAudioSource failed.");
			super.setAudioSource(source);
		}

		@Implementation
		protected void prepare()
		{
			if (getOutputPath() == null)
				throw new IllegalStateException("No valid output file");
			super.prepare();
		}

		@Implementation
		protected void stop()
		{
			// When this throws, aStopThatFailsAnswersNoFile expects the ok button to answer false
			// instead of a path.
			if (stopFails)
				throw new RuntimeException("stop failed.");
			super.stop();
		}
	}

	@Before
	public void quietMicrophone()
	{
		LoudRecorder.micBusy = LoudRecorder.stopFails = false;
	}

	/**
	 * This is the dialog opened by the last startRecord(); view and image look their views up in
	 * it.
	 */
	Dialog dialog;

	void startRecord() throws Exception
	{
		// Request id 11 is the one every record answer in these tests is checked against.
		bridge(main, "app/11/startRecord");
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
	}

	View view(int id)
	{
		return dialog.findViewById(id);
	}

	int image(int id)
	{
		// This returns the resource id the ImageView's drawable was made from, so the tests can
		// compare it with R.drawable constants.
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	void touch(int action)
	{
		// Each event has time 0 and point (0,0); only the action differs between calls.
		view(R.id.record).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/** The file where AndroidCodec had the recorder write; made here, as Robolectric's recorder writes none. */
	File recording() throws Exception
	{
		// The plug-in registered as "startRecord" is an AudioRecorder whose result is a path
		// relative to BASE_FOLDER, and the assertion requires it to lie directly in Pictures.
		File file = new File(Constant.BASE_FOLDER, ((AudioRecorder) PluginManager.shared().getPluggable("startRecord")).getResult());
		assertTrue(file.getParent(), file.getParentFile().equals(new File(Constant.BASE_FOLDER, "Pictures")));
		// The file is made empty so that later isFile and exists checks have a real file to find
		// or to see deleted.
		file.createNewFile();
		return file;
	}

	@Test
	public void holdToRecordPlayBackAndKeepIt() throws Exception
	{
		startRecord();
		touch(MotionEvent.ACTION_DOWN);
		later(500);
		assertEquals(R.drawable.wave_4, image(R.id.volume));
		// AndroidCodec times a recording with System.currentTimeMillis, which Robolectric leaves real.
		Thread.sleep(1100);
		touch(MotionEvent.ACTION_UP);
		// After release, the record button is hidden and the ok button is shown.
		assertEquals(View.INVISIBLE, view(R.id.record).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.ok).getVisibility());
		File file = recording();

		// This registers 800 ms of media for the recorded path, so playback ends after later(800)
		// and the play icon comes back.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(800, 0));
		view(R.id.play).performClick();
		assertEquals(R.drawable.ic_media_stop, image(R.id.play));
		later(800);
		assertEquals(R.drawable.ic_media_play, image(R.id.play));

		view(R.id.ok).performClick();
		// The answer is the path relative to BASE_FOLDER, with its slash escaped as \/ inside the
		// quoted string.
		assertEquals("javascript:app._result(11,\"Pictures\\/" + file.getName() + "\")", lastLoaded(main));
		assertTrue(file.isFile());
	}

	@Test
	public void aShortRecordingOrACancelDeletesTheFile() throws Exception
	{
		startRecord();
		touch(MotionEvent.ACTION_DOWN);
		// A press released at once stays under the second that the first test sleeps, so ok
		// answers "canceled" and the file is deleted.
		touch(MotionEvent.ACTION_UP);
		File file = recording();
		view(R.id.ok).performClick();
		assertEquals("javascript:app._result(11,\"canceled\")", lastLoaded(main));
		assertFalse(file.exists());

		startRecord();
		touch(MotionEvent.ACTION_DOWN);
		touch(MotionEvent.ACTION_UP);
		file = recording();
		// The back key on a finished recording also answers "canceled" and deletes the file.
		dialog.onBackPressed();
		assertEquals("javascript:app._result(11,\"canceled\")", lastLoaded(main));
		assertFalse(file.exists());

		startRecord();
		// Cancelling before any recording answers false, not "canceled".
		dialog.cancel();
		assertEquals("javascript:app._result(11,false)", lastLoaded(main));
	}

	@Test
	public void aStopThatFailsAnswersNoFile() throws Exception
	{
		LoudRecorder.stopFails = true;
		startRecord();
		touch(MotionEvent.ACTION_DOWN);
		touch(MotionEvent.ACTION_UP);
		view(R.id.ok).performClick();
		assertEquals("javascript:app._result(11,false)", lastLoaded(main));
	}

	@Test
	public void theCodecRecordsAgainAfterAStopAndRefusesABusyMicrophone() throws Exception
	{
		AndroidCodec codec = new AndroidCodec();
		assertTrue(codec.startRecord());
		codec.stopRecord();
		assertTrue(codec.startRecord());
		codec.stopRecord();

		codec = new AndroidCodec();
		LoudRecorder.micBusy = true;
		// An output is set so that prepare would succeed; only the busy flag makes startRecord
		// fail here.
		codec.setOutput("busy.aac");
		assertFalse(codec.startRecord());
		assertEquals(activity.getString(R.string.err_open_audio), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopRecordStopsAndAnswersThePath() throws Exception
	{
		startRecord();
		touch(MotionEvent.ACTION_DOWN);
		// stopRecord is sent with id 0, but the path comes back as the answer to the pending
		// request 11: Pictures\/, then hex digits and dashes, then .aac.
		bridge(main, "app/0/stopRecord");
		assertTrue(lastLoaded(main).matches("javascript:app._result\\(11,\"Pictures\\\\/[-0-9a-f]+\\.aac\"\\)"));
	}
}
