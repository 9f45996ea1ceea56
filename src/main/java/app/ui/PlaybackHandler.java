/*
 * Tick handler for PlaybackController. Message 1 starts the tick, and each message 2 adds
 * tickSeconds × 1000 to the owner's duration. It sends message 2 again one second later while 0 <
 * duration < position, and otherwise stops playback.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class PlaybackHandler extends Handler
{
    public final PlaybackController owner;

    public PlaybackHandler(final PlaybackController owner, final Looper looper)
    {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(final Message msg)
    {
        if (msg.what == 1)
        {
            sendEmptyMessage(2);
        }
        else if (msg.what == 2)
        {
            final PlaybackController owner = this.owner;
            String.format("->duration: %d %d %d", owner.duration, owner.tickSeconds, System.currentTimeMillis());
            owner.duration += owner.tickSeconds * 1000;
            final int duration = owner.duration;
            // For example, with position 60000, duration 58000 and tickSeconds 1, duration becomes
            // 59000 and another tick is scheduled; the next tick reaches 60000, which is not below
            // position, so playback stops.
            if ((duration > 0) && (duration < owner.position))
            {
                owner.handler.sendEmptyMessageDelayed(2, 1000L);
                return;
            }
            owner.stopPlayback();
        }

    }
}
