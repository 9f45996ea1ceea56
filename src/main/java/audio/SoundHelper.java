/*
 * Builds the shared SoundPool and loads the shutter clip into it. Lollipop and later use
 * sonification attributes; older releases use a five-stream pool on the notification stream. The
 * resulting sound ID is stored in a static field for playback. The AudioFocusHelper singleton is
 * then created even if loading failed.
 */
package audio;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.calrodor.android.apps.xcdvr1.R;

public abstract class SoundHelper {
	
	public static SoundPool soundPool;
	
	public static int shutterSoundId;
	
	public static void loadSounds(Activity activity) {
		AudioAttributes audioAttributes;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {


			audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();

			soundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes).build();
				  
		} else {
			soundPool = new SoundPool(5, AudioManager.STREAM_NOTIFICATION, 0);
		}
		try {
			// SoundPool.load works asynchronously, so this ID plays only after loading completes.
			shutterSoundId = soundPool.load(activity, R.raw.shutter, 1);
			// The language check result is not used; no voice clip is loaded
			AppUtils.getLocale(activity).getLanguage().equals("zh");
			Log.d("ContentValues", "sound id: " + shutterSoundId);
			Log.d("ContentValues", "voice id: 0");
		} catch (Exception e) {
			e.printStackTrace();
		}

		AudioFocusHelper.getInstance(activity);
	}

}
