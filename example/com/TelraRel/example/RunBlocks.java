/*
 * Runs a script of TelraRel blocks under Robolectric, with no device. Each line is either a wait,
 * which moves the main looper's clock forward so that scheduled media events fire, or a block name
 * with arguments, which is called by reflection on one TelraRel. phoneMedia is installed before
 * any block can create a player. After each block the looper is idled, so callbacks that are
 * already due run before the next line.
 */
package com.TelraRel.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.TelraRel.TelraRel;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * The App Inventor host's part: opens a screen, puts TelraRel on it and runs the blocks that the
 * file named by the system property "blocks" lists, one a line ("wait MS" lets time pass).
 */
@RunWith(RobolectricTestRunner.class)
public class RunBlocks {
	/**
	 * Fake length of every source, in ms; the tests compare Duration() and the buffering offsets
	 * with it.
	 */
	public static final int LENGTH = 60000;

	/**
	 * The phone's media stack is Robolectric's: every source lasts a minute, is ready 100 ms after
	 * it is prepared, and its buffering grows by a quarter at each quarter of its length. Robolectric
	 * may run a playback event twice, so only growth is reported.
	 */
	public static void phoneMedia() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			MediaInfo info = new MediaInfo(LENGTH, 100);
			// One counter is shared by the four events of a source and held in an array so the
			// lambdas can change it; a repeat of a quarter already reported is dropped.
			int[] reported = {0};
			for (int quarter = 1; quarter <= 4; quarter++) {
				int percent = 25 * quarter;
				// With 60000 this schedules 25, 50, 75 and 100 percent at 15000, 30000, 45000 and
				// 60000 ms of media time.
				info.scheduleEventAtOffset(quarter * LENGTH / 4, (player, shadow) -> {
					if (percent > reported[0]) {
						reported[0] = percent;
						buffered(player, percent);
					}
				});
			}
			return info;
		});
	}

	/** Hands the percent to the buffering listener that the player keeps. */
	private static void buffered(MediaPlayer player, int percent) {
		try {
			// The listener has no public getter, so it is read from the private field; a missing
			// field ends the run with IllegalStateException.
			Field field = MediaPlayer.class.getDeclaredField("mOnBufferingUpdateListener");
			field.setAccessible(true);
			MediaPlayer.OnBufferingUpdateListener listener = (MediaPlayer.OnBufferingUpdateListener) field.get(player);
			if (listener != null) {
				listener.onBufferingUpdate(player, percent);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		phoneMedia();
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		TelraRel player = new TelraRel(screen);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("blocks")))) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			System.out.println("> " + line.trim());
			if (words[0].equals("wait")) {
				shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
				continue;
			}
			Class<?>[] types = new Class<?>[words.length - 1];
			Object[] args = new Object[types.length];
			for (int i = 0; i < args.length; i++) {
				String word = words[i + 1];
				// The order of the tests picks the type: true/false give boolean, whole numbers
				// give int, and decimals with digits after the point give float. So "Volume 50"
				// calls Volume(int) and "Volume 0.5" calls Volume(float), while "5." or any other
				// word stays a String.
				if (word.equals("true") || word.equals("false")) {
					types[i] = boolean.class;
					args[i] = Boolean.valueOf(word);
				} else if (word.matches("-?\\d+")) {
					types[i] = int.class;
					args[i] = Integer.valueOf(word);
				} else if (word.matches("-?\\d*\\.\\d+")) {
					types[i] = float.class;
					args[i] = Float.valueOf(word);
				} else {
					types[i] = String.class;
					args[i] = word;
				}
			}
			// getMethod needs a public method whose parameter types match exactly, so an unknown
			// name or wrong types fails the run with NoSuchMethodException.
			Object result = TelraRel.class.getMethod(words[0], types).invoke(player, args);
			shadowOf(getMainLooper()).idle();
			if (result != null) {
				System.out.println(result);
			}
		}
	}
}
