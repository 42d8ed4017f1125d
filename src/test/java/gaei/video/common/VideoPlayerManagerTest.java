/*
 * Drives a VideoPlayerManager built by the test itself, alongside the started player. setUp writes
 * a.mp4 (95 s), b.mp4 (30 s) and c.mp4 (3700 s) to the first disk, scans them and starts the
 * player. It then gives the new manager the player's surface view and calls surfaceCreated on it
 * by hand; tearDown releases it. The tests cover wrap-around of next and previous, list updates,
 * dropping a file, the cluster title, seek limits and time texts.
 */
package gaei.video.common;

import static org.junit.Assert.assertEquals;

import android.view.SurfaceView;
import android.widget.TextView;

import gaei.video.Host;
import gaei.video.HostTest;
import gaei.video.R;
import gaei.video.application.UsbVideoApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VideoPlayerManagerTest extends HostTest {
    private UsbVideoApplication app;
    private VideoPlayerManager manager;

    @Before
    public void setUp() throws Exception {
        Host.writeVideo(new File(Host.DISK1, "a.mp4"), 95);
        Host.writeVideo(new File(Host.DISK1, "b.mp4"), 30);
        Host.writeVideo(new File(Host.DISK1, "c.mp4"), 3700);
        host.scanDisks();
        activity = host.start();
        app = (UsbVideoApplication) activity.getApplication();
        SurfaceView view = activity.findViewById(R.id.play_view);
        // Built with null as its second argument and no view; the view comes from setSurfaceView
        // just below.
        manager = new VideoPlayerManager(activity, null);
        manager.setSurfaceView(view);
        manager.surfaceCreated(view.getHolder());
    }

    @After
    public void tearDown() {
        manager.Release();
    }

    /**
     * idle runs whatever setPlayList left on the main looper before the test reads any state.
     */
    private void play(List<MediaFolderAndFileItem> list, int index) {
        manager.setPlayList(list, index, 0);
        host.idle();
    }

    @Test
    public void nextAndPrevWrapAndAListUpdateKeepsTheFile() {
        // The list holds a, b, c in that order. Previous from a wraps to c, next from c wraps to
        // a, and one more next plays b at index 1.
        List<MediaFolderAndFileItem> list = new ArrayList<>(app.getTotalPlayList());
        play(list, 0);
        manager.playPrev();
        assertEquals("/storage/udisk/c.mp4", app.getCurPlayPath());
        manager.playNext();
        assertEquals("/storage/udisk/a.mp4", app.getCurPlayPath());
        manager.playNext();

        List<MediaFolderAndFileItem> reversed = new ArrayList<>(list);
        Collections.reverse(reversed);
        // Reversed, the list is c, b, a. The playing b is found at its new index 1, the call gives
        // 3 here, and next now leads to a.
        assertEquals(3, manager.updatePlayList(reversed));
        assertEquals(1, app.getCurrentPlayIndex());
        manager.playNext();
        assertEquals("/storage/udisk/a.mp4", app.getCurPlayPath());
    }

    @Test
    public void removingARefusedFileLetsNextPlayTheOneAfterIt() {
        List<MediaFolderAndFileItem> list = new ArrayList<>(app.getTotalPlayList());
        play(list, 0);
        manager.removeErrorFile();
        manager.playNext();
        assertEquals("/storage/udisk/b.mp4", app.getCurPlayPath());
        assertEquals(2, app.getTotalPlayList().size());

        // The removal above also took a out of this same list, leaving b, c. Index 1 is c, and
        // removing it leaves only b, which next plays.
        play(list, 1);
        manager.removeErrorFile();
        manager.playNext();
        assertEquals("/storage/udisk/b.mp4", app.getCurPlayPath());
        assertEquals(1, list.size());
    }

    @Test
    public void aManagerBuiltWithItsViewTellsTheClusterToo() {
        SurfaceView view = activity.findViewById(R.id.play_view);
        // This constructor takes the view itself. With setVehicleCanPlay(true), starting at index
        // 1 sends b.mp4's name to the cluster, which clusterTitle reads back from the log.
        VideoPlayerManager withView = new VideoPlayerManager(view, activity, null);
        withView.setVehicleCanPlay(true);
        withView.surfaceCreated(view.getHolder());
        withView.setPlayList(new ArrayList<>(app.getTotalPlayList()), 1, 0);
        host.idle();
        assertEquals("b.mp4", Host.clusterTitle());
        withView.Release();
    }

    @Test
    public void seekIsClampedToTheFile() {
        play(new ArrayList<>(app.getTotalPlayList()), 0);
        // Paused so the position stays put. -5000 is held at 0, and 120000, past the end, is held
        // at 95000, a.mp4's length.
        manager.pause();
        manager.setPosition(-5000);
        host.idle();
        assertEquals(0, manager.getCurrentPosition());
        manager.setPosition(120000);
        host.idle();
        assertEquals(95000, manager.getCurrentPosition());
    }

    @Test
    public void timeTextsAddHoursFromOneHour() {
        // These read the activity's own playback: two seconds into a.mp4 shows 00:02 of 01:35.
        // Previous from the first file wraps to c, whose 3700 seconds is 1 h 1 min 40 s, so hours
        // appear as 01:01:40.
        host.idleFor(2000);
        assertEquals("01:35", ((TextView) activity.findViewById(R.id.play_menu_total_duration)).getText().toString());
        assertEquals("00:02", ((TextView) activity.findViewById(R.id.play_menu_current_position)).getText().toString());
        activity.onKeyUp(android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS, null);
        host.idle();
        assertEquals("01:01:40", ((TextView) activity.findViewById(R.id.play_menu_total_duration)).getText().toString());
    }
}
