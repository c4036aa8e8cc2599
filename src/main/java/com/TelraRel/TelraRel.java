/*
 * Wraps the Android MediaPlayer as an App Inventor non-visible component that plays
 * external-storage files and network streams. One player at a time lives in the mediaPlayer field:
 * LocalFile and PlayerAsyncURL reset it and build a new one that takes the stored loop flag, and
 * the other blocks act on that player or do nothing while it is null. Player callbacks become
 * OnPrepared and OnBufferingUpdate events, posted to the UI thread. Audio focus is requested once,
 * from the constructor, and the focus listener raises OtherPlayerStarted. PlayAudio downloads a
 * whole file to the cache and plays it on a separate player that is never stored.
 */
package com.TelraRel;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

@DesignerComponent(version = TelraRel.VERSION, description = "Special media player for Internet streaming", category = ComponentCategory.EXTENSION, nonVisible = true, iconName = "https://media.example/appyico.png")
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.INTERNET," +
		"android.permission.WRITE_EXTERNAL_STORAGE,"+
		"android.permission.READ_EXTERNAL_STORAGE,"+
		"android.permission.WAKE_LOCK,"+
		"android.permission.INTERNET,"+
		"android.permission.ACCESS_NETWORK_STATE")
public class TelraRel extends AndroidNonvisibleComponent implements
		Component {
	public static final int VERSION = 1;
	private Context context;
	private MediaPlayer mediaPlayer;
	private ComponentContainer container;
	private boolean playPause;
	private boolean intialStage=true;
	private int pausedPosition;
	/**
	 * Mirrors the Loop property so that players created later start with the same looping setting.
	 */
	private boolean loop;
	private AsyncTask test;
	/**
	 * Cache file that PlayAudio downloads into; each download overwrites it.
	 */
	private File mediaFile;
	private Activity activity;

	public TelraRel(ComponentContainer componentContainer) {
		super(componentContainer.$form());
		container = componentContainer;
		context = componentContainer.$context();

		Log.d(LOG_TAG, "TelraRel");
		// The cast requires the component's context to be an Activity; the event methods use it to
		// reach the UI thread.
		activity = (Activity) context;
		// Asks for audio focus as soon as the component exists, before any player is built.
		FocusListener ();
	}
	@SimpleFunction(description = "Reset player")
	public void Reset() {
		if (mediaPlayer != null) {
			// Releasing the player frees its native resources, and nulling the field turns every
			// later block into a no-op until a new player is made.
			mediaPlayer.reset();
			mediaPlayer.release();

			mediaPlayer = null;
		}
	}

	@SimpleFunction(description = "Pause Player")
	public void Pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			// Stores the position for Resume. SeekTo does not change it: after Pause at 5000 ms
			// and SeekTo(20000), Resume seeks back to 5000.
			pausedPosition = mediaPlayer.getCurrentPosition();
		}
	}
	@SimpleProperty

	public boolean isPlaying() {
		if(mediaPlayer != null) {
			return mediaPlayer.isPlaying();
		}
		return false;
	}
	@SimpleProperty
	public int Duration() {
		if (mediaPlayer != null) {
			// Milliseconds as reported by the player; 0 when there is no player.
			return mediaPlayer.getDuration();
		}
		return 0;
	}
	@SimpleProperty
	public int CurrentPosition() {
		if (mediaPlayer != null) {
			return mediaPlayer.getCurrentPosition();
		}
		return 0;
	}
	@SimpleFunction(description = "Resume playing")
	public void Resume() {
		if (mediaPlayer != null) {
			// Seeks back to the position saved by Pause. If Pause was never called, it is 0
			// and playback restarts from the beginning.
			mediaPlayer.seekTo(pausedPosition);
			mediaPlayer.start();
		}
	}
	@SimpleFunction(description = "Seek to position")
	public void SeekTo(int msec) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(msec);
		}
	}
	@SimpleFunction(description = "Stop player")
	public void Stop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
	}

	@SimpleFunction(description = "Volume")
	public void Volume(float f) {
		if (mediaPlayer != null) {
			// The value goes unchanged to both channels, with no clamping. The int overload
			// instead takes a 0–100 scale.
			mediaPlayer.setVolume(f, f);
		}
	}

	@SimpleFunction(description = "Play media player")
	public void Play() {

		if(mediaPlayer!=null){
			mediaPlayer.start();
		}

	}
	@SimpleFunction(description = "Set path for local file")
	public void LocalFile(String path) {
		// The path is appended directly to the external storage root, so it must begin with a
		// separator. "/dir/audio.mp3" gives "<root>/dir/audio.mp3".
		String MediaPath = Environment.getExternalStorageDirectory().getPath()+ path; //Example "/dir/audio.mp3"
		Reset();
		mediaPlayer = MediaPlayer.create(context, Uri.parse(MediaPath)); //"/storage/emulated/0"+"/dir/audio.mp3"
		// create returns null when the file can't be played; then there is no player, as after Reset.
		if (mediaPlayer == null) {
			return;
		}
		mediaPlayer.setLooping(loop);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {

				// Playback starts automatically once prepared, then the OnPrepared event fires.
				mp.start();
				OnPrepared();

			}
		});

	}
	@SimpleFunction(description = "Play from URL WITH ASYNC")
	public void PlayerAsyncURL(final String URL) {
		// Each call releases the previous player and assigns a new one, which every other block acts on.
		Reset();
		// A fresh player is needed for each URL because a data source can only be set while the
		// player is idle.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setLooping(loop);
		// Routes output through the music stream, the same stream the focus request uses.
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		try {
			mediaPlayer.setDataSource(URL);

			// Preparation runs in the background, so this block returns at once; playback begins
			// in the prepared listener below.
			mediaPlayer.prepareAsync();

			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {

					mp.start();
					OnPrepared();
				}
			});

		} catch (IOException e) {
			e.printStackTrace();
		}
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
				// percent is the player's buffering progress from 0 to 100, passed on as the event
				// argument.
				OnBufferingUpdate(percent);
			}
		});


	}
	/**
	 * Has no SimpleFunction annotation, unlike the other playback methods. The download, prepare
	 * and start all run synchronously on the caller's thread, and every exception is printed and
	 * swallowed.
	 */
	public void PlayAudio(String MediaURL) {
		try {
			/* Open a connection to that URL. */
			URL url = new URL(MediaURL);
			URLConnection ucon = url.openConnection();

			InputStream is = ucon.getInputStream();

			mediaFile = new File(context.getCacheDir(),"mediafile");

			/*
			 * Download the media into the cache file.
			 */

			FileOutputStream fos = new FileOutputStream(mediaFile);
			byte[] audiobyte = new byte[16384];
			int ByteRead;
			Log.i("FileOutputStream", "Download");
			// Copies in 16 KB chunks until read reports no more bytes (-1 at end of stream).
			while((ByteRead= is.read(audiobyte))>0) {
				fos.write(audiobyte,0,ByteRead);
			}
			fos.flush();
			fos.close();
			is.close();
			Log.i("FileOutputStream", "Saved");
			// This player is local and separate from the mediaPlayer field, so Pause, Stop and the
			// other blocks do not control it.
			MediaPlayer mediaplayer = new MediaPlayer();		 
			MediaPlayer.OnCompletionListener mCompletionListener =
					new MediaPlayer.OnCompletionListener() 
			{
				@Override 
				public void onCompletion(MediaPlayer mediaplayer)
				{
					// The only release of this local player happens here, when playback finishes.
					mediaplayer.release();
					Log.i("MediaPlayer.OnCompletionListener", "MediaPlayer Released");
				}
			};
			mediaplayer.setOnCompletionListener(mCompletionListener);
			FileInputStream fis = new FileInputStream(mediaFile);
			mediaplayer.setDataSource(fis.getFD());
			// The stream can be closed once setDataSource has taken the file descriptor.
			fis.close();
			mediaplayer.prepare();
			Log.i("MediaPlayer", "Start Player");
			mediaplayer.start();
		}catch (Exception e) { e.printStackTrace(); }
	}
	//////////////////////////////////////////
	@SimpleProperty(
			category = PropertyCategory.BEHAVIOR,
			description = "If true, the player will loop when it plays.")
	public boolean Loop() {
		return loop;
	}

	@DesignerProperty(
			editorType = "boolean",
			defaultValue = "False")
	@SimpleProperty
	/**
	 * Specifies whether the player should loop indefinitely.
	 *
	 *            True if player should loop, False if not.
	 */
	public void Loop(boolean loop) {
		if (mediaPlayer != null) {
			// Applies to the current player at once. The field below is set whether or not a
			// player exists.
			mediaPlayer.setLooping(loop);
		}
		// The stored flag is what the Loop getter reports, and each new player takes it.
		this.loop = loop;
	}
	/////////////////////////////////////////////////////
	/**
	 * Specifies the volume of the player.
	 * 
	 *            level number of the volume for the player, range
	 *            0-100
	 */
	@DesignerProperty(
			editorType = "non_negative_float",
			defaultValue = "50")
	@SimpleProperty(description = "Sets the volume to a number between 0 and 100.")
	public void Volume(int level) { 
		// set the level in the range 0-100
		level = Math.min(Math.max(level, 0), 100); 

		if (mediaPlayer != null) { 
			// scale the level to [0...1] range   
			mediaPlayer.setVolume(level/100f, level/100f);
		} 
	}
	///////////////////////////////////////////////////
	@SimpleEvent(description = "When file prepared")
	public void OnPrepared() {
		// Posts to the UI thread so the event handler runs there, whichever thread the player
		// callback arrives on.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				EventDispatcher.dispatchEvent(TelraRel.this, "OnPrepared");
			}
		});
	}
	@SimpleEvent(description = "Show Buffering update")
	public void OnBufferingUpdate(final int percent) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The buffering percentage is passed through as the event's argument.
				EventDispatcher.dispatchEvent(TelraRel.this, "OnBufferingUpdate", percent);
			}
		});
	}
	@SimpleEvent(description = "Returns True when other player started")
	public void OtherPlayerStarted() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				EventDispatcher.dispatchEvent(TelraRel.this, "OtherPlayerStarted");
			}
		});
	}

	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = null;

	public void FocusListener() {
		if (mAudioFocusListener == null) {
			mAudioFocusListener =
					new AudioManager.OnAudioFocusChangeListener() {
						@Override
						public void onAudioFocusChange(int focusChange) {
							// Each of the six listed focus changes, gains included, raises the
							// same event, so handlers cannot tell a loss from a gain. Values not
							// listed are ignored.
							switch (focusChange) {
								case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
									OtherPlayerStarted();
									break;
								case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
									OtherPlayerStarted();
									break;
								case AudioManager.AUDIOFOCUS_LOSS:
									OtherPlayerStarted();
									break;
								case AudioManager.AUDIOFOCUS_GAIN:
									OtherPlayerStarted();
									break;
								case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
									OtherPlayerStarted();
									break;
								case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
									OtherPlayerStarted();
									break;
							}
						}
					};
			((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(
					mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
	}
	////////////////////////////////////////
	private static final String LOG_TAG = "";

}
