/*
 * Checks the player screen and the file-list screens against two videos written and scanned before
 * each test: alpha.mp4 of 95 seconds at the first disk's top, and beta.mp4 of 30 seconds in its
 * films folder. One test reads the player's controls after Host.start. The other builds
 * FileListActivity directly and walks from the video list to the folders and into films, reading
 * rows through ListTest.rows.
 */
package gaei.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import gaei.video.fragment.FolderSelectFragment;
import gaei.video.fragment.RootFolderFragment;
import gaei.video.fragment.VideoListFragment;
import gaei.video.main.FileListActivity;
import gaei.video.main.ListTest;
import gaei.video.main.MainActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ScreensTest extends HostTest {

    @Before
    public void setUp() throws Exception {
        Host.writeVideo(new File(Host.DISK1, "alpha.mp4"), 95);
        Host.writeVideo(new File(Host.DISK1, "films/beta.mp4"), 30);
        host.scanDisks();
    }

    @Test
    public void playerScreenOpensWithItsControls() {
        MainActivity activity = host.start();

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.prompt_text).getVisibility());
        assertEquals(activity.getString(R.string.usb1), ((TextView) activity.findViewById(R.id.usb_text)).getText().toString());
        // The 95-second header written by writeVideo reaches the player through scanDisks, and
        // 95000 ms shows as 01:35.
        assertEquals("01:35", ((TextView) activity.findViewById(R.id.play_menu_total_duration)).getText().toString());
        assertEquals(R.drawable.video_play_btn_pause,
                shadowOf(activity.findViewById(R.id.play).getBackground()).getCreatedFromResId());
    }

    @Test
    public void fileListOpensEachFragment() {
        host.start();
        // Built directly rather than through Host.openList, so no result goes back to the player,
        // and Host does not draw this window because its list field stays null.
        ActivityController<FileListActivity> controller = Robolectric.buildActivity(FileListActivity.class).setup();
        FileListActivity list = controller.get();
        host.idle();

        assertTrue(fragment(list) instanceof VideoListFragment);
        assertEquals("[alpha, beta]", ListTest.rows(list).toString());
        assertEquals(list.getString(R.string.menu_video), ((TextView) list.findViewById(R.id.video_text)).getText().toString());

        // idleFor lets 400 ms of looper time pass before the tap, which idle alone does not.
        host.idleFor(400);
        list.findViewById(R.id.folder_image).performClick();
        host.idle();
        assertTrue(fragment(list) instanceof RootFolderFragment);
        // The root view lists the folder films ahead of the file alpha.
        assertEquals("[films, alpha]", ListTest.rows(list).toString());

        ListView listView = list.findViewById(R.id.list_view);
        // Tapping the first row, films, opens that folder: the title is its name and only beta is
        // listed.
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        host.idle();
        assertTrue(fragment(list) instanceof FolderSelectFragment);
        assertEquals("films", ((TextView) list.findViewById(R.id.folder_title)).getText().toString());
        assertEquals("[beta]", ListTest.rows(list).toString());
    }

    /**
     * Returns whatever fragment fills R.id.fragment_content, so each step can check which screen
     * the list shows.
     */
    static Fragment fragment(FileListActivity list) {
        return list.getFragmentManager().findFragmentById(R.id.fragment_content);
    }
}
