/*
 * Plays sounds through the page's playAudio on AppObject's private MediaPlayer, which player()
 * reads by reflection. The test registers durations for a local file and a URL with
 * ShadowMediaPlayer. It then moves the looper clock so playback finishes and checks the script
 * sent back to the page.
 */
package cn.fensadex.jzgds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cn.fensadex.common.AppObject;
import cn.fensadex.common.Constant;

/** The page's playAudio and stopVoice; Robolectric's MediaPlayer plays what the test registers. */
public class AudioTest extends AppTestCase
{
	private static MediaPlayer player() throws Exception
	{
		Field field = AppObject.class.getDeclaredField("player");
		field.setAccessible(true);
		return (MediaPlayer) field.get(AppObject.shared());
	}

	@Test
	public void playAudioResumesStopsAndAnswersWhenItCompletes() throws Exception
	{
		File sound = new File(Constant.BASE_FOLDER, "sound.mp3");
		sound.createNewFile();
		// Each source is given a 1000 ms duration, so later(1000) reaches its end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://h.test/s.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));

		bridge(main, "app/11/playAudio/sound.mp3");
		MediaPlayer player = player();
		assertTrue(player.isPlaying());
		assertEquals("true", bridge(main, "app/0/stopVoice"));
		assertFalse(player.isPlaying());
		// Playing the same file again resumes the same player. When it completes after 1000 ms,
		// the page is answered under id 11, the call that started the player, not 12.
		bridge(main, "app/12/playAudio/sound.mp3");
		assertTrue(player.isPlaying());
		later(1000);
		assertEquals("javascript:app._result(11,true)", lastLoaded(main));

		// A URL with loop set to true creates a new, looping player; stopVoice/true then leaves it
		// in the IDLE state.
		bridge(main, "app/13/playAudio/http%3A%2F%2Fh.test%2Fs.mp3/true");
		assertNotSame(player, player());
		assertTrue(player().isLooping());
		assertEquals("true", bridge(main, "app/0/stopVoice/true"));
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player()).getState());

		// A file that does not exist answers false at once, under its own id.
		bridge(main, "app/14/playAudio/missing.mp3");
		assertEquals("javascript:app._result(14,false)", lastLoaded(main));
	}
}
