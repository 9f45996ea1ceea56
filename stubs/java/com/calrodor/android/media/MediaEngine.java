/*
 * Stand-in for the media engine of the maker's media library com.calrodor.android.media (not
 * served by any registry): it keeps the settings value that the ADAS background task applies and
 * does nothing else.
 */
package com.calrodor.android.media;

public class MediaEngine {
    public int settings;

    public static void applySettings(MediaEngine engine, int settings) {
        engine.settings = settings;
    }
}
