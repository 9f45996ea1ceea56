/*
 * Stand-in for the sound player of the maker's media library com.calrodor.android.media (not
 * served by any registry): it holds the lock and the play-complete listener that the ADAS message
 * handler calls; it plays nothing.
 */
package com.calrodor.android.media;

public class SoundPlayer {
    public final Object lock = new Object();
    public OnPlayCompleteListener listener;

    public interface OnPlayCompleteListener {
        void onPlayComplete(SoundPlayer player, int what, int extra);
    }
}
