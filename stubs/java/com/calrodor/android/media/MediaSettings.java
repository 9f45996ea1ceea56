/*
 * Stand-in for the media settings of the maker's media library com.calrodor.android.media (not
 * served by any registry): the one value, DEFAULT, that the ADAS background task applies.
 */
package com.calrodor.android.media;

public enum MediaSettings {
    DEFAULT(0);

    public final int value;

    MediaSettings(int value) {
        this.value = value;
    }
}
