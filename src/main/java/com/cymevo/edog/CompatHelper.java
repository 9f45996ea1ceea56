/*
 * Static pass-throughs that hand a foreground-service start or an audio-focus release straight to
 * the platform, so callers can keep these calls behind their own SDK checks.
 */
package com.cymevo.edog;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

// wrappers for API calls that need Android 8.0 or later
public abstract class CompatHelper {
    
    public static void startForegroundService(Context context, Intent service) {
        context.startForegroundService(service);
    }
    
    public static void abandonAudioFocusRequest(AudioManager audioManager, AudioFocusRequest audioFocusRequest) {
        audioManager.abandonAudioFocusRequest(audioFocusRequest);
    }
    
}
