/*
 * Handles audio focus changes for a warning component: in mode 0 a permanent loss gives up the
 * focus held for the warning's repeat task, and every other mode or change is ignored.
 */
package app.dispatch;

import android.media.AudioManager;

import com.fenrino.adas.WarningBehavior.WarningCommon;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final int mode;
    public final Object target;

    public AudioFocusListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        switch (mode) {
            case 0:
                switch (focusChange) {
                    // A transient loss (-2) is ignored; only a permanent loss (-1) abandons focus.
                    case -2:
                        return;
                    case -1:
                        WarningCommon warningCommon = (WarningCommon) target;
                        warningCommon.audioManager.abandonAudioFocus(warningCommon.repeatTask);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }
}
