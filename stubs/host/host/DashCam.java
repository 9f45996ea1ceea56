/*
 * Stand-in for the USB dash camera (a device): the simulated camera behind XUFSCamera's natives,
 * speaking the protocol that XUFSCamera.receiveData reads. It keeps the camera's state, answers
 * every command from that state and from its memory card, and hands replies, frames and audio to
 * the read thread.
 * The memory card is a folder (system property dashcam.card, default target/dashcam-card) with a
 * "front" and, when a rear camera is fitted, a "rear" subfolder; each file in it is one recording:
 * *.jpg is a picture, a name starting with LOCK a locked video, anything else a video. A file's
 * number is its place in its folder (sorted by name), a video's length is one second per KiB.
 */
package host;

import com.calrodor.android.media.VideoRenderer;
import com.calrodor.android.xcdvr1.XUFSCamera;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

public final class DashCam {
    public static final DashCam INSTANCE = new DashCam();

    static final int FRAME_INTERVAL_MS = 66;

    public final ConcurrentLinkedQueue<Consumer<XUFSCamera>> queue = new ConcurrentLinkedQueue<>();
    public final List<int[]> commands = java.util.Collections.synchronizedList(new ArrayList<>());
    public volatile boolean open;
    public boolean recording;
    public boolean mic = true;
    public boolean timeStamp = true;
    public boolean gpsStamp;
    public int recordLength = 1;
    public int speedUnit;
    public boolean speedUnitSupport = true;
    public int camera;
    public int outputHeight = 720;
    public int brightness = 80;
    public long clockOffset;
    public String ssid = System.getProperty("dashcam.ssid", "Unknown");
    public String modelId = System.getProperty("dashcam.id", "WCM-V1.2.3_240101");
    public volatile String lastGps;
    public File card = new File(System.getProperty("dashcam.card", "target/dashcam-card"));
    // playback: the file played (null in live mode), paused, speed step (+ forward, - backward),
    // position in ms
    public File playing;
    public boolean paused;
    public int step;
    public long positionMs;
    long lastFrameAt;
    long frameNo;
    boolean cardWasIn;

    public void reset() {
        queue.clear();
        commands.clear();
        open = false;
        recording = false;
        mic = true;
        timeStamp = true;
        gpsStamp = false;
        recordLength = 1;
        speedUnit = 0;
        speedUnitSupport = true;
        camera = 0;
        outputHeight = 720;
        playing = null;
        paused = false;
        step = 0;
        positionMs = 0;
        ssid = System.getProperty("dashcam.ssid", "Unknown");
        modelId = System.getProperty("dashcam.id", "WCM-V1.2.3_240101");
        card = new File(System.getProperty("dashcam.card", "target/dashcam-card"));
    }

    /** Plugged in and opened; the card as it is now is the one the program asks about. */
    public synchronized void open() {
        if (!open) {
            cardWasIn = cardIn();
            open = true;
        }
    }

    public File folder(int cam) {
        return new File(card, cam == 0 ? "front" : "rear");
    }

    public boolean cardIn() {
        return folder(0).isDirectory();
    }

    public boolean rearFitted() {
        return folder(1).isDirectory();
    }

    public static int kind(File f) {
        String n = f.getName().toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return 1;
        }
        return n.startsWith("lock") ? 2 : 0;
    }

    public File[] files(int cam) {
        File[] files = folder(cam).listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    public synchronized int status() {
        int bits = 0;
        if (cardIn()) {
            bits |= 0x0001;
            File[] f = files(camera);
            if (f.length > 0 && kind(f[f.length - 1]) == 2) {
                bits |= 0x0004;
            }
        }
        if (recording && cardIn()) {
            bits |= 0x0002;
        }
        if (mic) {
            bits |= 0x0020;
        }
        if (rearFitted()) {
            bits |= 0x0040;
        }
        if (!"Unknown".equals(ssid)) {
            bits |= 0x0800;
        }
        if (speedUnitSupport) {
            bits |= 0x8000;
        }
        return bits;
    }

    void reply(int code, int sub, byte[] data) {
        queue.add(cam -> cam.receiveData(code, sub, data, data == null ? 0 : data.length));
    }

    void pushStatus() {
        int s = status();
        reply(9, s, null);
    }

    /** The file list reply: "TAGnnnn.EXT name" entries of the asked kind, then their count. */
    public synchronized String listing(int flags) {
        int cam = (flags & 0x4000) != 0 ? 1 : 0;
        boolean pictures = (flags & 0x8000) != 0;
        StringBuilder sb = new StringBuilder();
        int count = 0;
        File[] files = files(cam);
        for (int i = 0; i < files.length; i++) {
            int k = kind(files[i]);
            if ((k == 1) != pictures) {
                continue;
            }
            String name = files[i].getName();
            int dot = name.lastIndexOf('.');
            String ext = dot >= 0 ? name.substring(dot + 1) : "";
            ext = (ext.toUpperCase(Locale.ROOT) + "   ").substring(0, 3);
            String tag = k == 1 ? "PICT" : k == 2 ? "LOCK" : "MOVI";
            sb.append(String.format(Locale.ROOT, "%s%04d.%s %s,", tag, i + 1, ext, name));
            count++;
        }
        return sb.append(count).toString();
    }

    public synchronized File fileById(int id) {
        File[] files = files((id & 0x4000) != 0 ? 1 : 0);
        int n = (id & 0x3FFF) - 1;
        return n >= 0 && n < files.length ? files[n] : null;
    }

    public static long lengthMs(File f) {
        return Math.max(1, f.length() / 1024) * 1000;
    }

    /** Takes a command while the camera is open; with no device it takes nothing and fails (-1). */
    public int command(int code, int p1, int p2, byte[] data) {
        if (!open) {
            return -1;
        }
        commands.add(new int[]{code, p1, p2});
        synchronized (this) {
            switch (code) {
                case 1:
                    recording = true;
                    playing = null;
                    pushStatus();
                    break;
                case 2:
                    recording = false;
                    pushStatus();
                    break;
                case 5:
                    reply(5, p1, listing(p1).getBytes(StandardCharsets.US_ASCII));
                    break;
                case 6: {
                    File f = fileById(p1);
                    if (f != null) {
                        playing = f;
                        paused = false;
                        step = 0;
                        positionMs = 0;
                        lastFrameAt = 0;
                    }
                    break;
                }
                case 7:
                    paused = !paused;
                    break;
                case 8:
                    playing = null;
                    break;
                case 9:
                    pushStatus();
                    break;
                case 12:
                    recordLength = p1;
                    break;
                case 13:
                    mic = p1 != 0;
                    pushStatus();
                    break;
                case 14:
                    timeStamp = p1 != 0;
                    break;
                case 17:
                    for (int cam = 0; cam < 2; cam++) {
                        for (File f : files(cam)) {
                            f.delete();
                        }
                    }
                    playing = null;
                    pushStatus();
                    break;
                case 19:
                    clockOffset = 0;
                    break;
                case 23:
                    reply(0x17, playing == null || kind(playing) == 1 ? 0 : (int) (lengthMs(playing) / 1000), null);
                    break;
                case 29:
                    reply(0x1D, 0, modelId.getBytes(StandardCharsets.US_ASCII));
                    break;
                case 30:
                    step = p1 + 1;
                    break;
                case 31:
                    step = -(p1 + 1);
                    break;
                case 32:
                    lastGps = data == null ? null : new String(data, 0, p2, StandardCharsets.US_ASCII);
                    break;
                case 33:
                    gpsStamp = p1 != 0;
                    break;
                case 34:
                    camera = p1 == 1 && rearFitted() ? 1 : 0;
                    pushStatus();
                    break;
                case 39:
                    brightness = p1;
                    break;
                case 48:
                    positionMs = p1 * 1000L;
                    break;
                case 66:
                    speedUnit = p1;
                    break;
                case 0x43:
                    reply(0x43, speedUnit, null);
                    break;
                case 225:
                    outputHeight = p1;
                    break;
                case 240:
                    reply(0xF0, 0, ssid.getBytes(StandardCharsets.US_ASCII));
                    break;
                default:
                    break;
            }
        }
        return 1;
    }

    /**
     * Runs on the read thread: pushes a status when the card went in or out, delivers what is
     * queued, then a frame when one is due.
     */
    public void read(XUFSCamera cam) {
        long start = System.currentTimeMillis();
        synchronized (this) {
            if (open && cardIn() != cardWasIn) {
                cardWasIn = !cardWasIn;
                pushStatus();
            }
        }
        Consumer<XUFSCamera> c;
        while (open && (c = queue.poll()) != null) {
            c.accept(cam);
        }
        VideoRenderer.I420Frame frame = null;
        byte[] pcm = null;
        synchronized (this) {
            if (open && start - lastFrameAt >= FRAME_INTERVAL_MS) {
                long elapsed = lastFrameAt == 0 ? 0 : start - lastFrameAt;
                lastFrameAt = start;
                if (playing == null) {
                    frame = frame(camera == 0 ? 1280 : 720, camera == 0 ? 720 : 480, camera);
                } else if (kind(playing) == 1) {
                    if (positionMs == 0) {
                        frame = frame(1280, 720, camera);
                        positionMs = 1;
                    }
                } else if (!paused) {
                    positionMs += elapsed * (step == 0 ? 1 : step);
                    if (positionMs < 0 || positionMs >= lengthMs(playing)) {
                        playing = null;
                    } else {
                        frame = frame(1280, 720, camera);
                        pcm = new byte[2 * 8000 * FRAME_INTERVAL_MS / 1000];
                    }
                }
            }
        }
        if (frame != null) {
            cam.renderFrame(frame);
        }
        if (pcm != null) {
            cam.playFrame(pcm, 8000);
        }
        long wait = 30 - (System.currentTimeMillis() - start);
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    VideoRenderer.I420Frame frame(int w, int h, int cam) {
        byte[] y = new byte[w * h];
        Arrays.fill(y, (byte) (frameNo++ & 0xFF));
        byte[] uv = new byte[w * h / 4];
        return new VideoRenderer.I420Frame(w, h, cam, new byte[][]{y, uv, uv});
    }
}
