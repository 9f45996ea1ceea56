/*
 * Fragment that plays recorded camera files on a GL surface with a media control bar. onCreateView
 * builds a PlaybackController and links it both ways with the fragment's CameraController and its
 * service client. onResume reads the file id, type, camera, position, title and shared playlist
 * from the arguments, and it and surfaceCreated start playback through applyMediaState. Clicks
 * step through the playlist or send fast-forward and rewind commands; onPause stops playback and
 * gives up audio focus, and onDestroy releases the player and detaches it from the service client.
 */
package app.ui;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrodor.android.apps.xcdvr1.R;
import com.calrodor.android.view.XGLView;
import com.calrodor.android.xcdvr1.XUFSCamera;

import app.dispatch.ActionRunnable;
import app.dvr.CameraServiceClient;
import app.dvr.RecordedFile;
import audio.AudioFocusHelper;
import com.cymevo.edog.CompatHelper;
import ui.media.MediaControlView;
import ui.sidemenu.TouchDispatcher;

import java.util.List;

public final class VideoPlayerFragment extends BaseFragment implements SurfaceHolder.Callback, PlaybackControlListener, View.OnClickListener {
    /**
     * Static, so it is shared by every instance; onResume replaces it with the "files" argument,
     * and the prev/next handlers and showCurrentTitle index it by position.
     */
    public static List playlist;
    public int camera = 0;
    /**
     * Index into seekSteps for the current fast-forward speed; rewindIndex does the same for
     * rewind, and pressing one direction resets both when the other was active.
     */
    public int fastForwardIndex = 0;
    public int id = 0;
    public Bundle instanceArguments;
    public CameraController mediaHost;
    public MediaControlView mediaController;
    public XGLView glView = null;
    public PlaybackController player = null;
    public SurfaceHolder surfaceHolder = null;
    public int position = 0;
    /**
     * Step values sent with the seek commands; repeated presses move the index through 1, 2, 0.
     */
    public final int[] seekSteps = {0, 1, 2};
    public int rewindIndex = 0;
    public int type = 0;
    public TextView statusView = null;
    public TextView titleView = null;

    /**
     * Copies the current file id, type and camera into the player, makes this fragment its
     * listener and resumes playback. Any exception, such as with no player, is printed and
     * swallowed.
     */
    public final void applyMediaState(Integer media) {
        try {
            media.intValue();
            PlaybackController playbackController = this.player;
            playbackController.fileId = this.id;
            playbackController.fileType = this.type;
            playbackController.camera = this.camera;
            playbackController.listener = this;
            this.player.resume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops playback, detaches the preview view and clears the service client's handler under the
     * same lock onCreateView used to set it. Exceptions in this teardown are ignored, so the
     * listener and player reference are still cleared.
     */
    public final void releasePlayer() {
        if (this.player != null) {
            try {
                this.player.stopPlayback();
                this.player.controller.setPreviewView(null);
                CameraServiceClient client = this.player.controller.serviceClient;
                synchronized (client.lock) {
                    client.handler = null;
                }
            } catch (Exception ignored) {
            }
            this.player.listener = null;
            this.player = null;
        }
    }

    /**
     * Needs playlist set and position inside it; onClick calls this after every click.
     */
    public final void showCurrentTitle() {
        this.titleView.setText(((RecordedFile) playlist.get(this.position)).fileName);
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int viewId = view.getId();
        // Previous moves position back one, and stepping below 0 restores it with a toast.
        // Example: position 0 becomes -1, is reset to 0 and the no-previous toast shows. Nothing
        // happens with no player or with a playlist of one item or fewer.
        if (viewId == R.id.prev) {
            if (this.player != null) {
                List list = playlist;
                if (list != null && list.size() > 1) {
                    int previous = this.position;
                    this.position = previous - 1;
                    if (this.position >= 0) {
                        // Playback stops and the control bar resets before the new file id is set
                        // and playback resumes; id and the player's fileId are kept equal.
                        this.player.stopPlayback();
                        this.mediaController.reset();
                        this.player.fileId = this.id = ((RecordedFile) playlist.get(this.position)).id;
                        this.player.resume();
                        showCurrentTitle();
                    } else {
                        this.position = previous;
                        Toast.makeText(getActivity(), R.string.no_previous_item, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (viewId == R.id.next) {
            if (this.player != null) {
                List list = playlist;
                if (list != null && list.size() > 1) {
                    // Next mirrors previous: moving past the last index is undone with a toast.
                    // Unlike previous, a playlist of one item or fewer also shows the toast.
                    this.position = this.position + 1;
                    if (this.position < playlist.size()) {
                        this.player.stopPlayback();
                        this.mediaController.reset();
                        this.player.fileId = this.id = ((RecordedFile) playlist.get(this.position)).id;
                        this.player.resume();
                        showCurrentTitle();
                    } else {
                        this.position--;
                        Toast.makeText(getActivity(), R.string.no_next_item, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.no_next_item, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            int[] steps = this.seekSteps;
            // Example from rest: three presses give index 1, 2, 0, so steps 1, 2, 0 are shown and
            // sent, and tickSeconds becomes 2, 3, 1.
            if (viewId == R.id.ffwd) {
                if (this.rewindIndex != 0) {
                    this.rewindIndex = 0;
                    this.fastForwardIndex = 0;
                }
                this.fastForwardIndex = this.fastForwardIndex + 1;
                if (this.fastForwardIndex >= steps.length) {
                    this.fastForwardIndex = 0;
                }
                int step = steps[this.fastForwardIndex];
                this.statusView.setText(getString(R.string.forword_text) + step);
                this.statusView.setVisibility(View.VISIBLE);
                // Command 30: forward playback at the chosen step
                XUFSCamera.sendCommand2(30, step, 0, null);
                PlaybackController playbackController = this.player;
                // Unless playState is 1, the value onCreateView starts with, the controller moves
                // to state 4 and tickSeconds to index + 1; in state 1 only the command is sent.
                if (playbackController.playState != 1) {
                    playbackController.playState = 4;
                    playbackController.tickSeconds = this.fastForwardIndex + 1;
                }
            } else if (viewId == R.id.rew) {
                if (this.fastForwardIndex != 0) {
                    this.rewindIndex = 0;
                    this.fastForwardIndex = 0;
                }
                this.rewindIndex = this.rewindIndex + 1;
                if (this.rewindIndex >= steps.length) {
                    this.rewindIndex = 0;
                }
                int step = steps[this.rewindIndex];
                this.statusView.setText(getString(R.string.backward_text) + step);
                this.statusView.setVisibility(View.VISIBLE);
                // Command 31: backward playback at the chosen step
                XUFSCamera.sendCommand2(31, step, 0, null);
                PlaybackController playbackController = this.player;
                // Rewind uses state 5 and a negative tickSeconds, -(index + 1), giving -2, -3, -1
                // for steps 1, 2, 0.
                if (playbackController.playState != 1) {
                    playbackController.playState = 5;
                    playbackController.tickSeconds = -(this.rewindIndex + 1);
                }
            }
        }
        showCurrentTitle();
    }

    @Override // android.app.Fragment
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_play2, container, false);
        // Kept for the media key read in onResume and surfaceCreated.
        this.instanceArguments = getArguments();
        try {
            this.type = getArguments().getInt("type", 0);
        } catch (Exception ignored) {
        }
        this.glView = (XGLView) view.findViewById(R.id.surfaceView);
        this.surfaceHolder = this.glView.getHolder();
        // Registering as the callback lets surfaceCreated start playback once the GL surface
        // exists.
        this.surfaceHolder.addCallback(this);
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.statusView = (TextView) view.findViewById(R.id.status_text);
        this.titleView = (TextView) view.findViewById(R.id.item_title);
        this.statusView.setVisibility(View.INVISIBLE);
        AudioFocusHelper.getInstance((BaseActivity) getActivity());
        CameraController cameraController = this.mediaHost;
        PlaybackController playbackController;
        try {
            playbackController = new PlaybackController();
            try {
                // Links both ways: the player's controller is the fragment's CameraController, and
                // that controller's service client points its control back at the player.
                playbackController.controller = cameraController;
                cameraController.serviceClient.control = playbackController;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Starts in state 1 with a tick of 1; the seek buttons change these. The client's
            // handler is set under the client's lock, matching releasePlayer.
            playbackController.playState = 1;
            playbackController.tickSeconds = 1;
            playbackController.controller.setListener(playbackController);
            CameraServiceClient client = playbackController.controller.serviceClient;
            synchronized (client.lock) {
                client.handler = playbackController;
            }
        } catch (Exception e) {
            e.printStackTrace();
            playbackController = null;
        }
        this.player = playbackController;
        playbackController.listener = this;
        try {
            playbackController.controller.setPreviewView(this.glView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.mediaController = new MediaControlView(getActivity());
        this.mediaController.prevListener = new PreferenceClickListener(this, 0);
        this.mediaController.nextListener = new PreferenceClickListener(this, 1);
        this.mediaController.autoShow = true;
        // init and showing prev/next run only when an anchor view is already set; setAnchorView
        // comes below.
        if (this.mediaController.anchorView != null) {
            this.mediaController.init();
            if (this.mediaController.prevView != null) {
                this.mediaController.prevView.setVisibility(View.VISIBLE);
            }
            if (this.mediaController.nextView != null) {
                this.mediaController.nextView.setVisibility(View.VISIBLE);
            }
        }
        this.mediaController.setMediaPlayer(this.player);
        this.mediaController.setAnchorView((FrameLayout) view.findViewById(R.id.flContent));
        // Type 1 hides the progress bar and pause button; onResume also posts action 3 for this
        // type after 500 ms.
        if (this.type == 1) {
            this.mediaController.findViewById(R.id.progressLayout).setVisibility(View.GONE);
            this.mediaController.findViewById(R.id.pause).setVisibility(View.GONE);
        }
        this.mediaController.setActionListener(this);
        // Touches on the whole fragment view go to a TouchDispatcher in mode 2.
        view.setOnTouchListener(new TouchDispatcher(this, 2));
        return view;
    }

    @Override // android.app.Fragment
    public final void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    @Override // android.app.Fragment
    public final void onPause() {
        super.onPause();
        AudioFocusHelper audioFocusHelper = AudioFocusHelper.getInstance((BaseActivity) getActivity());
        // Android 8.0 and later abandon focus through the stored focus request; older versions use
        // the focus-change listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CompatHelper.abandonAudioFocusRequest(audioFocusHelper.audioManager, audioFocusHelper.focusRequest);
        } else {
            audioFocusHelper.audioManager.abandonAudioFocus(audioFocusHelper.focusChangeListener);
        }
        // Playback stops on every pause and onResume starts it again; onDestroy releases the
        // player.
        if (this.player != null) {
            this.player.stopPlayback();
        }
    }

    @Override // android.app.Fragment
    public final void onResume() {
        super.onResume();
        AudioFocusHelper.getInstance((BaseActivity) getActivity()).requestFocus();
        try {
            // Any exception here, such as missing arguments, is swallowed, leaving the earlier
            // field values in place.
            getArguments().getBoolean("live", false);
            this.type = getArguments().getInt("type", 0);
            this.id = getArguments().getInt("id", 0);
            this.camera = getArguments().getInt("camera", 0);
            this.position = getArguments().getInt("pos", 0);
            this.titleView.setText(getArguments().getString("title", "File"));
            playlist = (List) getArguments().getSerializable("files");
        } catch (Exception ignored) {
        }
        playlist.size();
        // The media value comes from the arguments saved in onCreateView; getInt returns 0 when
        // the key is missing.
        applyMediaState(this.instanceArguments.getInt("media"));
        if (this.type == 1) {
            // A Handler built with no looper binds to the calling thread's looper, here the main
            // thread.
            new Handler().postDelayed(new ActionRunnable(this, 3), 500L);
        }
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        applyMediaState(this.instanceArguments.getInt("media"));
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }
}
