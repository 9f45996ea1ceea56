/*
 * setAnchorView must run first: it inflates the layout and finds the views that the other methods
 * guard with null checks. show attaches the bar to the anchor once, sends message 2 and re-arms
 * message 1 with the timeout. refresh detaches it and cancels message 2. getPositionMillis reads
 * times from the player, which must be a PlaybackController for the casts to hold. While the seek
 * bar is dragged, paused freezes those updates until onStopTrackingTouch seeks and lifts the flag.
 */
package ui.media;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrodor.android.apps.xcdvr1.R;

import java.util.Locale;

import app.adas.core.MessageHandler;
import app.ui.PlaybackController;
import player.PlaybackControl;

/**
 * The player's control bar (pause, seek, fast-forward, rewind, previous, next) over the video. It
 * hides itself after a timeout; while shown it updates the progress once a second.
 */
public class MediaControlView extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Message 1 is the delayed timeout queued by show. Message 2 is sent by show and removed by
     * refresh and onStartTrackingTouch.
     */
    public final MessageHandler handler = new MessageHandler(this);
    /**
     * Set these before init runs: init enables each button only if its listener is non-null at
     * that moment.
     */
    public View.OnClickListener prevListener, nextListener;
    public View.OnClickListener actionListener;
    /**
     * Read only inside setAnchorView, so it must be set before that call to take effect.
     */
    public boolean autoShow;
    public ViewGroup anchorView;
    public View prevView, nextView;
    public ImageButton pauseButton;
    public ProgressBar progressBar;
    public TextView timeView, currentTimeView;
    public PlaybackControl player;
    /**
     * True while the user drags the seek bar. It makes getPositionMillis return 0 and leave the
     * views alone.
     */
    public boolean paused;
    /**
     * True while the bar is attached to anchorView; it keeps show from adding the view twice.
     */
    public boolean playing;

    public MediaControlView(Context context) {
        super(context);
    }

    public void setMediaPlayer(PlaybackControl p) {
        player = p;
        // The icon changes only if the layout is already inflated.
        updatePauseIcon();
    }

    public void setAnchorView(ViewGroup anchor) {
        anchorView = anchor;
        // Each call clears the old views and inflates again, so the fields below always point at
        // the current layout.
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.media_controller, this, true);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);
        findViewById(R.id.ffwd).setOnClickListener(this);
        findViewById(R.id.rew).setOnClickListener(this);
        prevView = findViewById(R.id.prev);
        nextView = findViewById(R.id.next);
        SeekBar seekBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
        seekBar.setOnSeekBarChangeListener(this);
        // A scale of 1000 makes the progress a per-mille of the total.
        seekBar.setMax(1000);
        progressBar = seekBar;
        timeView = (TextView) findViewById(R.id.time);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        if (autoShow) {
            prevView.setVisibility(VISIBLE);
            nextView.setVisibility(VISIBLE);
            // prev and next are only wired and shown when autoShow is set; otherwise they stay
            // GONE.
            init();
        } else {
            prevView.setVisibility(GONE);
            nextView.setVisibility(GONE);
        }
    }

    /** Wires the prev/next buttons; each is enabled only when it has a listener. */
    public void init() {
        if (prevView != null) {
            prevView.setOnClickListener(this);
            prevView.setEnabled(prevListener != null);
        }
        if (nextView != null) {
            nextView.setOnClickListener(this);
            nextView.setEnabled(nextListener != null);
        }
    }

    public void setActionListener(View.OnClickListener l) {
        actionListener = l;
    }

    public void show(int timeoutMs) {
        // A view can have one parent. The playing flag ensures only the first show adds it.
        if (!playing && anchorView != null) {
            anchorView.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            playing = true;
        }
        updatePauseIcon();
        handler.sendEmptyMessage(2);
        // A timeout of 0 queues no hide and leaves any pending message 1 as it is.
        if (timeoutMs != 0) {
            handler.removeMessages(1);
            // Removing first keeps one pending timeout, so each show(5000) pushes the hide back 5
            // s.
            handler.sendEmptyMessageDelayed(1, timeoutMs);
        }
    }

    /** Hides the bar. */
    public void refresh() {
        if (anchorView != null) {
            anchorView.removeView(this);
        }
        handler.removeMessages(2);
        playing = false;
    }

    /** Updates the progress and the times; returns the current position in ms. */
    public int getPositionMillis() {
        if (player == null || paused) {
            return 0;
        }
        // The cast throws unless the player is a PlaybackController.
        PlaybackController pc = (PlaybackController) player;
        int cur = pc.duration;
        int total = pc.position;
        if (progressBar != null) {
            // 1000L keeps the product in long; in int it would overflow for cur past about
            // 2,147,483 ms. With cur 30000 and total 120000 the bar shows 250. A total of 0 gives
            // 0.
            progressBar.setProgress(total > 0 ? (int) (1000L * cur / total) : 0);
        }
        if (timeView != null) {
            timeView.setText(formatTime(total));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formatTime(cur));
        }
        return cur;
    }

    /** Back to the start after a file switch. */
    public void reset() {
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setSecondaryProgress(0);
        }
        if (timeView != null) {
            timeView.setText("00:00");
        }
        if (currentTimeView != null) {
            currentTimeView.setText("00:00");
        }
        paused = false;
        updatePauseIcon();
        show(5000);
    }

    public static String formatTime(int ms) {
        // The seconds are truncated. 125000 ms gives "02:05". Minutes are not capped, so 3,725,000
        // ms gives "62:05".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public void updatePauseIcon() {
        if (pauseButton != null && player != null) {
            // Needs both the layout and a player; otherwise the icon is left unchanged.
            pauseButton.setImageResource(player.isActive() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.pause) {
            if (player != null) {
                // Pauses if isActive is true and resumes otherwise, then updates the icon to
                // match.
                if (player.isActive()) {
                    player.pause();
                } else {
                    player.resume();
                }
            }
            updatePauseIcon();
        } else {
            // prev and next go to their own listeners. actionListener then gets every non-pause
            // click, including fast-forward and rewind.
            if (id == R.id.prev && prevListener != null) {
                prevListener.onClick(v);
            } else if (id == R.id.next && nextListener != null) {
                nextListener.onClick(v);
            }
            if (actionListener != null) {
                actionListener.onClick(v);
            }
        }
        // Any click keeps the bar up 5 s more.
        show(5000);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Keeps the bar up for an hour while dragging, and stops message 2 and position updates so
        // they don't move the thumb.
        show(3600000);
        paused = true;
        handler.removeMessages(2);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user update the time text. Progress 250 of a 120000 ms total shows
        // 30000 ms, "00:30".
        if (fromUser && player != null && currentTimeView != null) {
            long total = ((PlaybackController) player).position;
            currentTimeView.setText(formatTime((int) (total * progress / 1000)));
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        paused = false;
        if (player != null) {
            long total = ((PlaybackController) player).position;
            // Seeks to the same share of the total as the thumb. Long math keeps the product from
            // overflowing.
            player.seekTo((int) (total * seekBar.getProgress() / 1000));
        }
        show(5000);
    }
}
