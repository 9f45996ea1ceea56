/*
 * One shared alarm-stream ToneGenerator at maximum volume, built on class load.
 */
package audio;

import android.media.AudioManager;
import android.media.ToneGenerator;

public abstract class Tones {

	public final static ToneGenerator toneGenerator =
			new ToneGenerator(AudioManager.STREAM_ALARM,
					ToneGenerator.MAX_VOLUME);

}
