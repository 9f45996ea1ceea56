/*
 * The phone's part: its notification sound. Robolectric's phone has no sound files, so
 * RingtoneManager hands out a ringtone for the asked sound that plays nothing; the last one asked
 * for is kept.
 */
package host;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RingtoneManager.class)
public class HostRingtoneManager {
    public static volatile Uri lastAsked;

    @Implementation
    protected static Ringtone getRingtone(Context context, Uri ringtoneUri) {
        lastAsked = ringtoneUri;
        return new Ringtone(context, false);
    }
}
