/*
 * Checks the rules beneath the file list and the player using smaller pieces: CacheStore slots and
 * the 30 minute freshness limit, listing with no bound service, FileListProcessor's filtering,
 * PlaybackController's states and tick, and the step cycle for fast forward and rewind. Tests that
 * need the camera call startApp and drive a PlaybackController or fragment against
 * main.controller. They then inspect the commands the camera received.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calrodor.android.apps.xcdvr1.MainActivity;
import com.calrodor.android.apps.xcdvr1.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dvr.RecordedFile;
import app.ui.CacheStore;
import app.ui.FileListProcessor;
import app.ui.PlaybackController;
import app.ui.VideoPlayerFragment;
import host.Phone;

/** The rules the file list and playback rest on. */
public class FilesRulesTest extends AppTest {

    @Test
    public void cacheSlotsBySectionAndCameraAndThe30MinuteRule() {
        List<RecordedFile> list = new ArrayList<>(Arrays.asList(new RecordedFile("a", 1, 1)));
        // The first argument picks cacheA (0) or cacheB (1) and the second the camera slot; the
        // list itself is stored, since the same instance comes back.
        CacheStore.storeCache(1, 1, list);
        assertSame(list, CacheStore.cacheB[1].items);
        // Camera slot 2 is outside 0..1, so nothing is stored and slot 0 keeps timestamp 0.
        CacheStore.storeCache(0, 2, new ArrayList());
        assertEquals("slot outside 0..1 ignored", 0, CacheStore.cacheA[0].timestamp);
        CacheStore.clearCache(1, 1);
        assertNull(CacheStore.cacheB[1].items);

        MainActivity main = startApp();
        List<RecordedFile> stale = new ArrayList<>(Arrays.asList(new RecordedFile("old.MOV", 9, 0)));
        CacheStore.storeCache(0, 0, stale);
        // Backdating the cache by 31 minutes puts it past the 30 minute limit, so showing the list
        // requests the files again with code 5.
        CacheStore.cacheA[0].timestamp = System.currentTimeMillis() - 31 * 60 * 1000L;
        cam.commands.clear();
        main.showFragment(main.filesFragment, false);
        ShadowLooper.idleMainLooper();
        Phone.pass(300);
        assertTrue("a stale cache asks the camera again", codes().contains(5));
    }

    @Test
    public void fileListWithoutABoundServiceAsksNothingAndLeavesQuietly() {
        MainActivity main = startApp();
        // With no service reference the list sends no command, and back still leaves it.
        main.controller.serviceClient.cameraService = null;
        cam.commands.clear();
        main.showFragment(main.filesFragment, false);
        ShadowLooper.idleMainLooper();
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(main.filesFragment.isResumed());
        assertTrue(codes().isEmpty());
    }

    @Test
    public void processorKeepsOnlyTheListsKindInPlace() {
        List<RecordedFile> files = new ArrayList<>(Arrays.asList(
                new RecordedFile("v", 1, 0), new RecordedFile("p", 2, 1), new RecordedFile("l", 3, 2)));
        // Kind 0 keeps types 0 and 2 and drops type 1 from the same list, keeping their order;
        // kind 1 keeps only type 1.
        FileListProcessor.process(0, 0, files);
        assertEquals(2, files.size());
        assertEquals("v", files.get(0).fileName);
        assertEquals(2, files.get(1).type);

        List<RecordedFile> pictures = new ArrayList<>(Arrays.asList(new RecordedFile("v", 1, 0), new RecordedFile("p", 2, 1)));
        FileListProcessor.process(0, 1, pictures);
        assertEquals(1, pictures.size());
        assertEquals("p", pictures.get(0).fileName);
    }

    @Test
    public void playerStatesAndTicking() {
        MainActivity main = startApp();
        PlaybackController pc = new PlaybackController();
        pc.controller = main.controller;
        // Play state 1 means stopped, and pausing a stopped player sends no code 7.
        pc.playState = 1;
        pc.tickSeconds = 1;
        pc.pause();
        assertFalse("a stopped player does not pause", codes().contains(7));
        // Once a file id is set, resume from stopped plays it with code 6 and state 2; pause then
        // gives state 3, and resume returns to state 2.
        pc.fileId = 2;
        pc.resume();
        assertEquals(2, pc.playState);
        assertTrue(pc.isActive());
        assertEquals(Integer.valueOf(2), lastParam(6));
        pc.pause();
        assertEquals(3, pc.playState);
        assertFalse(pc.isActive());
        pc.resume();
        assertEquals(2, pc.playState);

        pc = new PlaybackController();
        pc.controller = main.controller;
        // Each tick message (2) adds tickSeconds × 1000 to duration, so 1000 becomes 2000; one
        // more second reaches the 3000 held in position, which stops playback, resets duration to
        // 0 and sends code 8 with 0.
        pc.playState = 2;
        pc.tickSeconds = 1;
        pc.position = 3000;
        pc.duration = 1000;
        pc.handler.sendEmptyMessage(2);
        ShadowLooper.idleMainLooper();
        assertEquals(2000, pc.duration);
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("reaching the length stops", 1, pc.playState);
        assertEquals(0, pc.duration);
        assertEquals(Integer.valueOf(0), lastParam(8));

        // In state 5 with tickSeconds −2, one tick would take duration from 1000 past the start,
        // which also stops playback.
        pc.playState = 5;
        pc.tickSeconds = -2;
        pc.position = 30000;
        pc.duration = 1000;
        pc.handler.sendEmptyMessage(2);
        ShadowLooper.idleMainLooper();
        assertEquals("rewinding past the start stops", 1, pc.playState);
    }

    @Test
    public void fastForwardAndRewindStepsCycle() {
        MainActivity main = startApp();
        main.liveFragment.sideMenu.menuView.findViewById(R.id.menu_icon_camera).performClick();
        ShadowLooper.idleMainLooper();
        Phone.pass(300);
        main.filesFragment.listView.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        VideoPlayerFragment player = main.playFragment;
        android.view.View bar = player.mediaController;
        // For both fast forward (30) and rewind (31), three presses send steps 1, 2 and then 0,
        // wrapping back to the start of the cycle.
        for (int code : new int[]{30, 31}) {
            List<Integer> steps = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                bar.findViewById(code == 30 ? R.id.ffwd : R.id.rew).performClick();
                steps.add(lastParam(code));
            }
            assertEquals("after the last step comes the first", Arrays.asList(1, 2, 0), steps);
        }
    }
}
