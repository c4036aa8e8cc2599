/*
 * Checks TelraRel against Robolectric's fake media stack. Before each test, phoneMedia gives every
 * source a minute's length and 100 ms of preparation, a create listener keeps each MediaPlayer
 * that TelraRel makes, and a new Screen and TelraRel are built. Nothing moves in time unless a
 * test calls pass, so states are checked at exact clock points.
 */
package com.TelraRel;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;

import com.TelraRel.example.RunBlocks;
import com.TelraRel.example.Screen;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TelraRelTest {
	private static final String STREAM = "http://radio.test/live.mp3";
	private final List<MediaPlayer> players = new ArrayList<>();
	private Screen screen;
	private TelraRel telraRel;

	@Before
	public void putOnScreen() {
		RunBlocks.phoneMedia();
		// Players are kept in the order they were made: index 0 is the first, and lastPlayer gives
		// the newest.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		screen = Robolectric.buildActivity(Screen.class).setup().get();
		telraRel = new TelraRel(screen);
	}

	private void pass(int msec) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(msec));
	}

	private ShadowMediaPlayer lastPlayer() {
		return shadowOf(players.get(players.size() - 1));
	}

	@Test
	public void streamPlaysOncePreparedAndReportsBuffering() {
		telraRel.PlayerAsyncURL("http://radio.test/earlier.mp3");
		telraRel.PlayerAsyncURL(STREAM);
		// 200 ms is past the 100 ms preparation, so the stream is prepared and playing; the first
		// player was released when the second URL came in.
		pass(200);
		assertEquals(State.END, shadowOf(players.get(0)).getState());
		assertEquals(DataSource.toDataSource(STREAM), lastPlayer().getDataSource());
		assertTrue(telraRel.isPlaying());
		assertEquals(RunBlocks.LENGTH, telraRel.Duration());
		assertEquals(List.of("OnPrepared []"), screen.events);
		// Playback began at 100 ms, so 15000 ms more passes the first quarter and the 25 percent
		// event fires.
		pass(RunBlocks.LENGTH / 4);
		assertEquals("OnBufferingUpdate [25]", screen.events.get(1));
	}

	@Test
	public void localFileIsReadFromStorageRootAndPlays() {
		telraRel.LocalFile("/dir/a.mp3");
		pass(200);
		// LocalFile's path is appended to the external storage root.
		Uri file = Uri.parse(Environment.getExternalStorageDirectory().getPath() + "/dir/a.mp3");
		assertEquals(DataSource.toDataSource(screen, file), lastPlayer().getDataSource());
		assertTrue(telraRel.isPlaying());
		assertEquals(List.of("OnPrepared []"), screen.events);
		Uri missing = Uri.parse(Environment.getExternalStorageDirectory().getPath() + "/dir/missing.mp3");
		// setDataSource now throws for the missing file; the test expects the earlier player to be
		// released all the same and nothing to be playing.
		ShadowMediaPlayer.addException(DataSource.toDataSource(screen, missing), new IOException("no such file"));
		telraRel.LocalFile("/dir/missing.mp3");
		assertEquals(State.END, shadowOf(players.get(0)).getState());
		assertFalse(telraRel.isPlaying());
	}

	@Test
	public void pauseResumePlaySeekAndStop() {
		telraRel.PlayerAsyncURL(STREAM);
		// Prepared at 100 ms, then 1000 ms of play, so the position is 1000 at Pause.
		pass(1100);
		telraRel.Pause();
		telraRel.SeekTo(30000);
		pass(5000);
		assertEquals(30000, telraRel.CurrentPosition());
		// Resume is expected to continue from the 1000 ms where Pause stopped, not from the 30000
		// seek: 1000 + 1000 gives 2000. Play below honours its seek instead: 20000 + 1000 gives
		// 21000.
		telraRel.Resume();
		pass(1000);
		assertEquals(2000, telraRel.CurrentPosition());
		telraRel.Pause();
		telraRel.SeekTo(20000);
		telraRel.Play();
		pass(1000);
		assertEquals(21000, telraRel.CurrentPosition());
		telraRel.Stop();
		assertFalse(telraRel.isPlaying());
	}

	/**
	 * With no live player, every block must return quietly, and the getters must report false and
	 * 0; both Volume overloads are called.
	 */
	private void everyBlockDoesNothing() {
		telraRel.Pause();
		telraRel.Resume();
		telraRel.SeekTo(1000);
		telraRel.Volume(0.5f);
		telraRel.Volume(50);
		telraRel.Loop(true);
		telraRel.Play();
		telraRel.Stop();
		pass(1000);
		assertFalse(telraRel.isPlaying());
		assertEquals(0, telraRel.Duration());
		assertEquals(0, telraRel.CurrentPosition());
	}

	@Test
	public void withNoPlayerOrAfterResetBlocksDoNothing() {
		everyBlockDoesNothing();
		telraRel.PlayerAsyncURL(STREAM);
		pass(200);
		telraRel.Reset();
		everyBlockDoesNothing();
		assertEquals(State.END, lastPlayer().getState());
	}

	@Test
	public void volumePropertyClampsAndScalesWhileTheBlockDoesNot() {
		telraRel.PlayerAsyncURL(STREAM);
		// The int form is a percent: 150 is capped to 1.0 and 50 gives 0.5, while the float 0.3 is
		// set unchanged.
		telraRel.Volume(150);
		assertEquals(1f, lastPlayer().getLeftVolume(), 0f);
		telraRel.Volume(50);
		assertEquals(0.5f, lastPlayer().getLeftVolume(), 0f);
		telraRel.Volume(0.3f);
		assertEquals(0.3f, lastPlayer().getRightVolume(), 0f);
	}

	@Test
	public void loopSetBeforehandTakesEffectOnNewPlayers() {
		// Loop set before any player exists is kept and applied to every later player, both the
		// stream's and the local file's.
		telraRel.Loop(true);
		telraRel.PlayerAsyncURL(STREAM);
		telraRel.LocalFile("/dir/a.mp3");
		assertTrue(players.get(0).isLooping());
		assertTrue(players.get(1).isLooping());
		assertTrue(telraRel.Loop());
	}

	@Test
	public void focusChangeRaisesOtherPlayerStarted() {
		AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
		// The focus request was made when TelraRel was built, since no block has run yet;
		// AUDIOFOCUS_NONE raises nothing, and only the loss raises the event.
		AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_NONE);
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals(List.of("OtherPlayerStarted []"), screen.events);
	}

	@Test
	public void playAudioDownloadsIntoCacheAndPlays() throws Exception {
		File source = File.createTempFile("song", ".mp3");
		byte[] bytes = new byte[40000];
		// The last byte differs from the rest, so a copy that was cut short would fail the
		// comparison.
		bytes[39999] = 7;
		Files.write(source.toPath(), bytes);
		telraRel.PlayAudio(source.toURI().toString());
		// No time is passed, so the download into the cache and the start of playback must both
		// happen inside PlayAudio.
		assertArrayEquals(bytes, Files.readAllBytes(new File(screen.getCacheDir(), "mediafile").toPath()));
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void playAudioFromUnreadableUrlStartsNothing() {
		telraRel.PlayAudio("file:/no/such/song.mp3");
		// A source that cannot be read means no MediaPlayer is ever created.
		assertTrue(players.isEmpty());
	}
}
