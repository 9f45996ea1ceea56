/*
 * Lazily created singleton that asks the system for audio focus. It keeps the AudioManager and a
 * focus-change listener from the Activity that first creates it. On Android O and later,
 * requestFocus builds the AudioAttributes and AudioFocusRequest once and reuses them on later
 * calls. Older releases use the stream-based request instead.
 */
package audio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import app.adas.core.MessageHandler;
import app.dispatch.AudioFocusListener;

public final class AudioFocusHelper {

	public static AudioFocusHelper instance;

	public AudioAttributes audioAttributes;
	public AudioFocusRequest focusRequest;
	public final AudioManager audioManager;

	public final AudioFocusListener focusChangeListener;
	public final MessageHandler focusListener = new MessageHandler(this, 4);
	/**
	 * Only the first call's activity is used; later activities are ignored once instance exists.
	 */
	public static AudioFocusHelper getInstance(Activity activity) {
		if (instance == null) {
			instance = new AudioFocusHelper(activity);
		}
		return instance;
	}

	
	public AudioFocusHelper (final Activity activity) {

		
		audioManager =  (AudioManager)
    			activity.getSystemService(Context.AUDIO_SERVICE);

    	focusChangeListener =
    			new AudioFocusListener(this, 1);
		
	}
	
	/**
	 * The result of each request (granted, delayed or failed) is discarded. Newer releases ask for
	 * transient focus, older ones for permanent focus.
	 */
	public final void requestFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

		       if (audioAttributes == null) {
					audioAttributes = new AudioAttributes.Builder()
					   .setUsage(AudioAttributes.USAGE_GAME)
					   .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					   .build();
		       }

	           // The cached request routes focus changes to focusChangeListener on focusListener's
	           // handler thread and accepts delayed gain, so focus may arrive later through that
	           // listener.
	           if (focusRequest == null) {
	               // Request audio focus for playback
	        	   
					focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
						.setAudioAttributes(audioAttributes)
	                           .setAcceptsDelayedFocusGain(true)
	                           .setOnAudioFocusChangeListener(focusChangeListener, focusListener)
	                           .build();
	           }
	           audioManager.requestAudioFocus(focusRequest);

		}else {

		    audioManager.requestAudioFocus(focusChangeListener,
		                                 // Use the music stream.
		                                 AudioManager.STREAM_MUSIC,
		                                 // Request permanent focus.
		                                 AudioManager.AUDIOFOCUS_GAIN);


		}
	}

}
