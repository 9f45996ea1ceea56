/*
 * Client side of the bound camera service. BoundServiceConnection fills cameraService and
 * connectedService and registers this object, and the service then calls back here. Frames go to
 * the static renderer, which is resized when a camera's frame size changes. File-list bytes are
 * parsed into RecordedFile entries, cached per channel and handed to the listening fragment.
 * Status changes reach the feature listener. Audio samples are queued to an AudioPlayer whose
 * track is rebuilt whenever the sample rate changes.
 */
package app.dvr;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.ui.AudioPlayer;
import app.ui.CacheStore;
import app.ui.CacheSlot;
import app.ui.DialogUpdateTask;
import app.ui.FileListFragment;
import app.ui.FileListProcessor;
import app.ui.PlaybackController;
import audio.Resolution;
import player.PlaybackControl;

import com.calrodor.android.media.FrameRenderer;
import com.calrodor.android.media.VideoRenderer;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public final class CameraServiceClient implements CameraClientCallback {
    /**
     * Last known frame size per camera, with slot 0 for cameraId 0 and slot 1 for every other id.
     * The array is static, so all clients share it.
     */
    public static final Resolution[] frameSizes = new Resolution[]{new Resolution(1280, 720), new Resolution(720, 480)};
    /**
     * Static frame sink; onFrame drops every frame while this is null.
     */
    public static FrameRenderer renderer;
    public final BoundServiceConnection connection;
    public final ArrayList<Runnable> pendingItems;
    public final Object lock;
    public final AtomicReference connectedService;
    public Context context;
    public FileListCallback listener;
    public FeatureStateListener featureListener;
    public DvrService cameraService;
    public int selectedIndex;
    public int channelIndex;
    public CameraSettings status;
    public PlaybackControl control;
    public PlaybackController handler;

    public CameraServiceClient() {
        super();
        this.connection = new BoundServiceConnection(this);
        this.connectedService = new AtomicReference();
        this.selectedIndex = 0;
        this.channelIndex = 0;
        this.lock = new Object();
        this.pendingItems = new ArrayList<Runnable>();
    }

    @Override
    public final void setDelaySeconds(int seconds) {
        if (this.control != null) {
            PlaybackController controller = (PlaybackController)this.control;
            // Seconds become milliseconds, so a delay of 3 stores 3000, and then message 2 is sent
            // to the controller's handler. The cast requires control to be a PlaybackController.
            controller.position = seconds * 1000;
            controller.handler.sendEmptyMessage(2);
        }

    }

    @Override
    public final void onFrame(VideoRenderer.I420Frame frame) {
        if (frame != null) {
            byte index;
            // Any nonzero cameraId, not only 1, uses slot 1.
            if (frame.cameraId == 0) {
                index = 0;
            } else {
                index = 1;
            }

            FrameRenderer sink = renderer;
            if (sink != null) {
                int width = frame.width;
                int currentWidth = frameSizes[index].width;
                // setFrameSize is called only when the width or height differs from the stored
                // size. For example, steady 1280x720 frames from camera 0 never trigger it, but
                // one 1920x1080 frame replaces slot 0 and resizes the sink once.
                if (width != currentWidth || frame.height != frameSizes[index].height) {
                    frameSizes[index] = new Resolution(width, frame.height);
                    sink.setFrameSize(width, frame.height);
                }

                sink.renderFrame(frame);
            }
        }

    }

    @Override
    public final void onFileListReceived(byte[] data) {
        ArrayList files = new ArrayList();
        ArrayList parsed = new ArrayList();
        // The bytes are decoded with the platform default charset. If the last field is not an
        // integer, the parseInt below throws out of this method, and nothing is cached or
        // delivered.
        String[] entries = (new String(data)).split(",");
        // the trailing entry is not a file; it is only parsed as a number
        Integer.parseInt(entries[entries.length - 1]);

        for(int index = 0; index < entries.length - 1; ++index) {
            String entry = entries[index];

            // An entry shorter than 13 characters, or one with a non-numeric field at characters 4
            // to 8, throws and is skipped. For example, PICT0042ABCDEclip.jpg gives number 42 and
            // name clip.jpg.
            try {
                // characters 4-8 hold a number, the file name starts at 13
                int number = Integer.parseInt(entry.substring(4, 8));
                String name = entry.substring(13);
                int type;
                // PICT gives type 1, LOCK gives type 2, and every other prefix, MOVI included,
                // gives type 0.
                if (entry.indexOf("PICT") == 0) {
                    type = 1;
                } else if (!entry.startsWith("MOVI") && entry.indexOf("LOCK") == 0) {
                    type = 2;
                } else {
                    type = 0;
                }

                parsed.add(new RecordedFile(name, number, type));
            } catch (Exception ignored) {
            }
        }

        RecordedFile[] parsedFiles = (RecordedFile[])parsed.toArray(new RecordedFile[0]);

        for(RecordedFile file : parsedFiles) {
            files.add(file);
        }

        // Only the first entry's type is checked, so a mixed list is stored whole in the cache
        // chosen by that entry.
        if (files.size() > 0) {
            // The first file's type picks the cache: pictures go to cacheB, videos and locked
            // videos to cacheA.
            int type = parsedFiles[0].type;
            int channel = this.channelIndex;
            // A channel outside 0..1 leaves both caches untouched, but the list is still delivered
            // to the listener below.
            if (channel <= 1 && channel >= 0) {
                CacheSlot slot;
                if (type != 1) {
                    slot = CacheStore.cacheA[channel];
                } else {
                    slot = CacheStore.cacheB[channel];
                }

                slot.items = files;
                slot.timestamp = System.currentTimeMillis();
            }
        }

        FileListCallback callback = this.listener;
        if (callback != null) {
            // The cast requires the listener to be a FileListFragment. An empty list skips
            // processing, but the dialog update is still posted to the UI thread with that empty
            // list.
            FileListFragment fragment = (FileListFragment)callback;
            if (files.size() > 0) {
                FileListProcessor.process(((RecordedFile)files.get(0)).type, fragment.fileType, files);
            }

            Activity activity = fragment.getActivity();
            activity.runOnUiThread(new DialogUpdateTask(fragment, files, 0));
        }

    }

    @Override
    public final void onStatusUpdated() {
        // Status is read from the service's static sharedState. The listener is only called while
        // active is true, so a switch to inactive is never forwarded. multiChannel is true when
        // channelCount is above 1.
        CameraSettings settings = DvrService.sharedState;
        boolean active = settings.active;
        status = settings;
        if (active && this.featureListener != null) {
            this.featureListener.onFeatureStateChanged(active,
                    status.cardInserted,
                    status.recording,
                    status.micEnabled,
                    status.eventLocked,
                    status.channelCount > 1,
                    status.wifiConnected);
        }
    }

    @Override
    public final void onAudioSamples(byte[] src, int sampleRate) {
        PlaybackController handler = this.handler;
        if (handler != null) {
            // The player is created on the first samples and then kept on the handler.
            if (handler.audioSink == null) {
                handler.audioSink = new AudioPlayer();
            }

            AudioPlayer player = handler.audioSink;
            // The audio track is rebuilt only when the sample rate changes.
            if (player.sampleRate != sampleRate) {
                player.sampleRate = sampleRate;

                try {
                    // Mono 16-bit PCM; the buffer is four times the minimum.
                    int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    // For example, if the minimum buffer size is 3840 bytes, the track gets 15360
                    // bytes.
                    int bufferSize = minBufferSize * 4;
                    AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                    // The track it replaces is released.
                    if (player.track != null) {
                        player.track.release();
                    }
                    player.track = track;
                    track.play();

                    try {
                        // The old thread is interrupted whether it runs or waits, so it ends.
                        if (player.playThread != null) {
                            try {
                                // The 500 ms sleep blocks the callback thread before the
                                // interrupt. The finally block clears playThread on every path, so
                                // the check below always starts a fresh thread running
                                // player.task.
                                Thread.sleep(500L);
                                player.playThread.interrupt();
                            } catch (Exception e) {
                                player.playThread = null;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        player.playThread = null;
                    }

                    if (player.playThread == null) {
                        Thread thread = new Thread(player.task);
                        player.playThread = thread;
                        thread.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            player = handler.audioSink;
            if (player != null) {
                // Each call queues its own copy, so later writes to src do not change queued data.
                // Samples are queued even if building the track failed above, because that failure
                // is caught.
                byte[] copy = new byte[src.length];
                System.arraycopy(src, 0, copy, 0, src.length);
                player.queue.add(copy);
            }
        }
    }

    /**
     * Requires context to be an Activity. BoundServiceConnection calls this when the binding dies
     * or the service disconnects.
     */
    public final void finishActivity() {
        ((Activity)this.context).finish();
    }
}
