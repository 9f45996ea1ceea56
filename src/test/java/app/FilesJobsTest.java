/*
 * Drives the file browser and playback screens end to end against the simulated dash cam. Each
 * test opens the list from the live screen's side menu, switches between videos and pictures or
 * between cameras, opens a file in the player, uses its control bar and then leaves. The helpers
 * share the started MainActivity through the main field, so openFiles must run before play.
 * Assertions read the list adapter, the player's state fields and the commands the camera
 * received, through AppTest's codes and lastParam.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.calrodor.android.apps.xcdvr1.MainActivity;
import com.calrodor.android.apps.xcdvr1.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.dvr.RecordedFile;
import app.ui.CacheStore;
import app.ui.FileListFragment;
import app.ui.VideoPlayerFragment;
import host.Card;
import host.Phone;

public class FilesJobsTest extends AppTest {

    /**
     * Set by openFiles; play reads the player fragment from it.
     */
    MainActivity main;

    FileListFragment openFiles() {
        main = startApp();
        // Commands sent during start-up are dropped, so checks see only what opening the list
        // sends.
        cam.commands.clear();
        main.liveFragment.sideMenu.menuView.findViewById(R.id.menu_icon_camera).performClick();
        // The click posts work to the main looper, which is run first; the 300 simulated ms then
        // let the camera's reply arrive.
        ShadowLooper.idleMainLooper();
        Phone.pass(300);
        return main.filesFragment;
    }

    static List<String> names(FileListFragment files) {
        List<String> names = new ArrayList<>();
        ListAdapter a = files.listView.getAdapter();
        // A list with no adapter yet gives no names instead of failing.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            names.add(((RecordedFile) a.getItem(i)).fileName);
        }
        return names;
    }

    static int icon(FileListFragment files, int row) {
        // Builds a fresh row view and reads, through Robolectric's shadow, which drawable resource
        // its icon was created from.
        View v = files.listView.getAdapter().getView(row, null, files.listView);
        return shadowOf(((ImageView) v.findViewById(R.id.iv_icon)).getDrawable()).getCreatedFromResId();
    }

    VideoPlayerFragment play(FileListFragment files, int row) {
        // The row is clicked by position alone, with no view; 200 ms let the play request go out.
        files.listView.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
        Phone.pass(200);
        return main.playFragment;
    }

    @Test
    public void fileListAsksTheCameraAndShowsVideosWithTheirIcons() {
        FileListFragment files = openFiles();
        // The list request is code 5, and parameter 0 goes with the defaults: videos from the
        // front camera.
        assertEquals(Integer.valueOf(0), lastParam(5));
        assertTrue(files.videoButton.isChecked());
        assertEquals(main.getString(R.string.front_camera_text), files.selectText.getText().toString());
        // Rows follow the card's files in order, with the locked recording last and given the lock
        // icon.
        assertEquals(java.util.Arrays.asList("20240101_120000.MOV", "20240101_120500.MOV", "LOCK_20240101_121000.MOV"), names(files));
        assertEquals(R.drawable.ic_movie_white_48dp, icon(files, 0));
        assertEquals(R.drawable.ic_movie_lock_white_48dp, icon(files, 2));
        assertFalse("loading dialog closed", files.loadingDialog.isShowing());
        TextView time = files.listView.getAdapter().getView(0, null, files.listView).findViewById(R.id.tv_time);
        // Row times are shown as yyyy-MM-dd HH:mm:ss.
        assertTrue(time.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void freshCacheShowsAtOnceAndAnEmptyCardGivesAnEmptyList() throws Exception {
        List<RecordedFile> cached = new ArrayList<>();
        cached.add(new RecordedFile("cached.MOV", 7, 0));
        // A cache stored just before opening counts as fresh, so the list shows it without sending
        // a request.
        CacheStore.storeCache(0, 0, cached);
        FileListFragment files = openFiles();
        assertFalse("no request", codes().contains(5));
        assertEquals(java.util.Arrays.asList("cached.MOV"), names(files));

        CacheStore.clearCache(0, 0);
        // The card is rebuilt with x and then front/x is deleted, so the reload must produce an
        // empty list instead of keeping the old rows.
        Card.prepare("x");
        new File(cam.card, "front/x").delete();
        files.loadFiles();
        Phone.pass(300);
        assertTrue(names(files).isEmpty());
    }

    @Test
    public void radioAndCameraSwitchReloadTheRightListAndLeavingClearsCaches() {
        // The card gets a rear folder before start; the test then expects the camera switch button
        // to be shown.
        new File(cam.card, "rear").mkdirs();
        FileListFragment files = openFiles();
        assertEquals(View.VISIBLE, files.switchButton.getVisibility());
        // Checking the pictures button reloads the list; the request parameter becomes 0x8000 and
        // the row gets the image icon.
        files.imageButton.setChecked(true);
        Phone.pass(300);
        assertEquals(Integer.valueOf(0x8000), lastParam(5));
        assertEquals(java.util.Arrays.asList("20240101_121200.JPG"), names(files));
        assertEquals(R.drawable.ic_image_white_48dp, icon(files, 0));

        // Switching to the rear camera while on pictures requests with 0xC000 and shows the back
        // camera label; the rear folder has no files.
        files.switchButton.performClick();
        Phone.pass(300);
        assertEquals(Integer.valueOf(0xC000), lastParam(5));
        assertEquals(main.getString(R.string.back_camera_text), files.selectText.getText().toString());
        assertTrue(names(files).isEmpty());

        cam.commands.clear();
        // Leaving the list sends code 1 with parameter 0 and drops the cached picture list in
        // cacheB slot 0.
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(Integer.valueOf(0), lastParam(1));
        assertNull(CacheStore.cacheB[0].items);
    }

    @Test
    public void tappingAFileOpensPlayAndBackReturnsToTheList() {
        FileListFragment files = openFiles();
        // Playing row 1 pushes the player onto the back stack (two entries) and passes the file's
        // id 2 and its name as arguments; the camera gets code 6 with that id.
        VideoPlayerFragment player = play(files, 1);
        assertTrue(player.isAdded());
        assertEquals(2, main.getFragmentManager().getBackStackEntryCount());
        assertEquals(2, player.getArguments().getInt("id"));
        assertEquals("20240101_120500.MOV", player.getArguments().getString("title"));
        assertEquals(Integer.valueOf(2), lastParam(6));

        // Back returns to the same list fragment with its saved scroll state, rebuilt from the
        // cache, so code 5 still appears only once.
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        Phone.pass(200);
        assertTrue(files.isAdded());
        assertNotNull("the scroll position was kept", files.listState);
        assertEquals("cached list, no new request", 1, java.util.Collections.frequency(codes(), 5));
        assertEquals(3, names(files).size());
    }

    @Test
    public void playbackTicksPausesSeeksStepsAndStopsAtTheEnd() throws Exception {
        VideoPlayerFragment player = play(openFiles(), 0);
        // After 1.5 s the player has asked for the length (code 23); position holds the 30000
        // reported, while duration counts the time played so far.
        Phone.pass(1500);
        assertTrue("length asked", codes().contains(23));
        assertEquals(30000, player.player.position);
        assertTrue(player.player.duration >= 1000);
        assertNotNull("audio plays through AudioPlayer's thread", player.player.audioSink.playThread);

        View bar = player.mediaController;
        // Pause sets play state 3 and freezes duration over 2 s; resuming sets state 2, and both
        // pause and resume go out as code 7.
        bar.findViewById(R.id.pause).performClick();
        assertEquals(3, player.player.playState);
        int paused = player.player.duration;
        Phone.pass(2000);
        assertEquals(paused, player.player.duration);
        bar.findViewById(R.id.pause).performClick();
        assertEquals(2, player.player.playState);
        assertEquals(2, java.util.Collections.frequency(codes(), 7));

        // Seek positions go out in whole seconds: 20500 ms becomes 20.
        player.player.seekTo(20500);
        assertEquals(Integer.valueOf(20), lastParam(48));

        // A fast forward press sends code 30 with step 1, labels the status and makes each tick
        // advance 2 s; rewind sends code 31 and makes ticks go back 2 s.
        bar.findViewById(R.id.ffwd).performClick();
        assertEquals(Integer.valueOf(1), lastParam(30));
        assertEquals(main.getString(R.string.forword_text) + "1", player.statusView.getText().toString());
        assertEquals(2, player.player.tickSeconds);
        bar.findViewById(R.id.rew).performClick();
        assertEquals(Integer.valueOf(1), lastParam(31));
        assertEquals(-2, player.player.tickSeconds);

        // After fast forwarding again, 6 s is enough to reach the end, which stops playback (state
        // 1) and sends code 8.
        bar.findViewById(R.id.ffwd).performClick();
        Phone.pass(6000);
        assertEquals("stopped at the end", 1, player.player.playState);
        assertTrue(codes().contains(8));

        // Interrupting the audio thread must end it within one second.
        Thread audio = player.player.audioSink.playThread;
        audio.interrupt();
        audio.join(1000);
        assertFalse("an interrupt ends the audio thread", audio.isAlive());
    }

    @Test
    public void prevAndNextPlayTheNeighbourAndStopAtTheEnds() {
        VideoPlayerFragment player = play(openFiles(), 0);
        View bar = player.mediaController;
        // On the first row, prev only shows a toast and keeps position 0.
        bar.findViewById(R.id.prev).performClick();
        assertEquals(main.getString(R.string.no_previous_item), ShadowToast.getTextOfLatestToast());
        assertEquals(0, player.position);

        // Next moves to row 1 and requests file id 2 with code 6, which updates the title and what
        // the camera plays.
        bar.findViewById(R.id.next).performClick();
        assertEquals(1, player.position);
        assertEquals("the next file is played, not the old one", Integer.valueOf(2), lastParam(6));
        assertEquals("20240101_120500.MOV", player.titleView.getText().toString());
        assertEquals(cam.fileById(2), cam.playing);

        // Two more presses reach the last of the three rows; the second press finds no next file
        // and shows a toast.
        bar.findViewById(R.id.next).performClick();
        bar.findViewById(R.id.next).performClick();
        assertEquals(main.getString(R.string.no_next_item), ShadowToast.getTextOfLatestToast());
        assertEquals(2, player.position);
    }

    @Test
    public void picturesShowWithoutProgressOrPauseAndATouchShowsTheBar() {
        FileListFragment files = openFiles();
        // A picture is played from the pictures list: code 6 carries 0x8003 and no length request
        // (23) is sent.
        files.imageButton.setChecked(true);
        Phone.pass(300);
        VideoPlayerFragment player = play(files, 0);
        assertEquals(View.GONE, player.mediaController.findViewById(R.id.progressLayout).getVisibility());
        assertEquals(View.GONE, player.mediaController.findViewById(R.id.pause).getVisibility());
        assertEquals(Integer.valueOf(0x8003), lastParam(6));
        assertFalse(codes().contains(23));

        // After refresh, a touch on the player shows the control bar, and 5.2 s later the bar has
        // hidden itself.
        player.mediaController.refresh();
        long t = SystemClock.uptimeMillis();
        player.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        assertTrue(player.mediaController.playing);
        Phone.pass(5200);
        assertFalse("the bar hides after 5 s", player.mediaController.playing);
    }

    @Test
    public void playbackStoppedByAPausedScreenPlaysAgainOnResume() {
        VideoPlayerFragment player = play(openFiles(), 0);
        cam.commands.clear();
        // The topmost activity controller is the one that holds the player.
        org.robolectric.android.controller.ActivityController<?> screen = Phone.activities.get(Phone.activities.size() - 1);
        // Pausing the screen stops playback (code 8); resuming starts the same file again with
        // code 6 and id 1, and the bar's buttons still act on the new player.
        screen.pause();
        assertTrue("stopped while paused", codes().contains(8));
        screen.resume();
        Phone.pass(200);
        assertNotNull(player.player);
        assertEquals("the file plays again", Integer.valueOf(1), lastParam(6));
        player.mediaController.findViewById(R.id.ffwd).performClick();
        assertEquals(Integer.valueOf(1), lastParam(30));
    }

    @Test
    public void leavingPlaybackAbandonsFocusAndReleasesThePlayer() {
        VideoPlayerFragment player = play(openFiles(), 0);
        // Starting playback requests audio focus; leaving must abandon it, stop the camera (code
        // 8), release the player and clear the service client's handler.
        AudioManager audio = Phone.app().getSystemService(AudioManager.class);
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        cam.commands.clear();
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(player.player);
        assertTrue(codes().contains(8));
        assertNull(main.controller.serviceClient.handler);
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }
}
