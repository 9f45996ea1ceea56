package app.ui;

import android.media.AudioTrack;

import app.dispatch.DispatchRunnable;

import java.util.LinkedList;

/**
 * Holds the playback thread, the queue and the AudioTrack. state starts at 0.
 */
public final class AudioPlayer
{
    public int state;
    public Thread playThread;
    public final LinkedList queue;
    public AudioTrack track;
    public final DispatchRunnable task = new DispatchRunnable(this, 2);
    public AudioPlayer()
    {
        super();
        this.state = 0;
        this.queue = new LinkedList();
    }
}
