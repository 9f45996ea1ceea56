package app.ui;

import android.media.AudioTrack;

import app.dispatch.ActionRunnable;

import java.util.LinkedList;

/**
 * Holds the playback thread, the queue and the AudioTrack. sampleRate starts at 0.
 */
public final class AudioPlayer
{
    public int sampleRate;
    public Thread playThread;
    public final LinkedList<byte[]> queue;
    public AudioTrack track;
    public final ActionRunnable task = new ActionRunnable(this, 2);
    public AudioPlayer()
    {
        super();
        this.sampleRate = 0;
        this.queue = new LinkedList<byte[]>();
    }
}
