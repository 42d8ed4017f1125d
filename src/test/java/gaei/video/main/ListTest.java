/*
 * Robolectric tests for the file list that the player's menu opens: its video tab, folder tab,
 * search and hardware keys. setUp puts seven 40-second videos on disk 1 in the root, films,
 * films/deep and clips, scans them and starts the player. Each test opens the list with openList,
 * drives it with the click, tap and key helpers, and reads it back through rows and preselected.
 * Several tests hold the host's background work and release it later, to check that a late listing
 * or scan result does not replace what the user has already moved on to.
 */
package gaei.video.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import gaei.video.Host;
import gaei.video.HostTest;
import gaei.video.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ListTest extends HostTest {
    /**
     * Display names of every video on the disk, without extensions, in list order: digits before
     * letters, the CJK name last, whatever folder each video sits in.
     */
    private static final String ROOT_VIDEOS = "[9lives, b, c1, f1, f2, f3, 电影]";
    private FileListActivity list;

    @Before
    public void setUp() throws Exception {
        // The second argument of writeVideo is the length in seconds, so every video here runs 40
        // s.
        for (String name : new String[]{"b.mp4", "9lives.mp4", "电影.mp4", "films/f1.mp4", "films/f3.mp4", "films/deep/f2.mp4", "clips/c1.mp4"})
            Host.writeVideo(new File(Host.DISK1, name), 40);
        host.scanDisks();
        activity = host.start();
    }

    /**
     * The idles before and after the menu click let the player settle and the click take effect
     * before host.openList picks up the list activity, which is stored in the list field.
     */
    private void openList() {
        host.idleFor(600);
        activity.findViewById(R.id.menu).performClick();
        host.idleFor(400);
        list = host.openList();
    }

    private void clickInList(int id) {
        host.idleFor(400);
        list.findViewById(id).performClick();
        host.idleFor(400);
    }

    /**
     * ListView children cover only the laid-out rows, so the adapter position is shifted by the
     * first visible position to find its child. A tap that plays a video finishes the list, and
     * the host then closes it so the player is back in front.
     */
    private void tapRow(int position) {
        ListView view = list.findViewById(R.id.list_view);
        view.performItemClick(view.getChildAt(position - view.getFirstVisiblePosition()), position, position);
        host.idle();
        if (list.isFinishing())
            host.closeList();
    }

    /**
     * Calls onKeyUp directly with a key-up event rather than dispatching it, then idles so the
     * handler's effects show.
     */
    private void key(int code) {
        list.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        host.idle();
    }

    private void search(String key) {
        ((EditText) list.findViewById(R.id.search_text)).setText(key);
        clickInList(R.id.search_btn);
    }

    /** The names the current list shows, row by row. */
    public static List<String> rows(android.app.Activity list) {
        ListView view = list.findViewById(R.id.list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++)
            names.add(((TextView) view.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
        return names;
    }

    private View row(int position) {
        ListView view = list.findViewById(R.id.list_view);
        return view.getChildAt(position - view.getFirstVisiblePosition());
    }

    /**
     * A plain colour background counts as not preselected before the shadow's resource id is
     * looked up.
     */
    private boolean preselected(int position) {
        return !(row(position).getBackground() instanceof ColorDrawable)
                && shadowOf(row(position).getBackground()).getCreatedFromResId() == R.drawable.media_preselected_bg;
    }

    @Test
    public void videoTabPlaysTheTappedVideo() {
        host.idleFor(3000);
        openList();
        assertEquals(ROOT_VIDEOS, rows(list).toString());
        // At start the first video, 9lives, plays, so row 0 is drawn in the selection colour.
        assertEquals(list.getColor(R.color.listview_item_select_color),
                ((TextView) row(0).findViewById(R.id.file_name)).getCurrentTextColor());

        // Tapping the video already playing keeps its position past 3 s instead of restarting it,
        // while tapping f1 at row 3 starts a new video near its beginning.
        tapRow(0);
        host.idleFor(1500);
        assertEquals("/storage/udisk/9lives.mp4", playing());
        assertTrue(position() > 3000);

        openList();
        tapRow(3);
        host.idleFor(1500);
        assertEquals("/storage/udisk/films/f1.mp4", playing());
        assertTrue(position() < 2500);
    }

    @Test
    public void videoTabRefreshesWhileTheScanLoads() throws Exception {
        // a.mp4 is written after setUp's scan, and background work is held, so the list first
        // shows the old seven rows.
        Host.writeVideo(new File(Host.DISK1, "a.mp4"), 40);
        host.holdBackgroundWork();
        host.scanDisks();
        openList();
        assertEquals(7, rows(list).size());

        host.releaseBackgroundWork();
        host.idleFor(500);
        // The adapter count is read for the eighth item, because rows() sees only laid-out rows; a
        // now sorts between 9lives and b.
        assertEquals(8, ((ListView) list.findViewById(R.id.list_view)).getAdapter().getCount());
        assertEquals("[9lives, a, b, c1, f1]", rows(list).subList(0, 5).toString());
    }

    @Test
    public void searchResultsStayWhileTheScanLoads() throws Exception {
        Host.writeVideo(new File(Host.DISK1, "a.mp4"), 40);
        host.holdBackgroundWork();
        host.scanDisks();
        openList();
        clickInList(R.id.search_btn);
        // Search results for "b" must survive the delayed scan finishing instead of being replaced
        // by the refreshed full list.
        search("b");
        host.releaseBackgroundWork();
        host.idleFor(500);
        assertEquals("[b]", rows(list).toString());
    }

    @Test
    public void folderTabOpensFoldersAndGoesBackUp() {
        openList();
        clickInList(R.id.folder_image);
        // The folder tab lists the root's folders first, then the videos placed directly in it.
        assertEquals("[clips, films, 9lives, b, 电影]", rows(list).toString());
        tapRow(1);
        assertEquals("films", ((TextView) list.findViewById(R.id.folder_title)).getText().toString());
        assertEquals("[deep, f1, f3]", rows(list).toString());
        tapRow(0);
        assertEquals("deep", ((TextView) list.findViewById(R.id.folder_title)).getText().toString());
        assertEquals("[f2]", rows(list).toString());

        clickInList(R.id.folder_title_layout);
        assertEquals("[deep, f1, f3]", rows(list).toString());
        // Row 0 opens deep, but with background work held its listing has not arrived when the
        // user goes back up; after release, the films listing must still stand.
        host.holdBackgroundWork(); // back up before the folder opened has been listed
        tapRow(0);
        clickInList(R.id.folder_title_layout);
        host.releaseBackgroundWork();
        assertEquals("[deep, f1, f3]", rows(list).toString());
        clickInList(R.id.folder_title_layout);
        assertEquals("[clips, films, 9lives, b, 电影]", rows(list).toString());

        tapRow(1);
        // Inside films, row 2 is f3; the next key then moves to f1, so playback follows the
        // folder's own videos and wraps, leaving out deep/f2.
        tapRow(2);
        host.idleFor(100);
        assertEquals("/storage/udisk/films/f3.mp4", playing());
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_NEXT, null);
        host.idleFor(100);
        assertEquals("/storage/udisk/films/f1.mp4", playing());
    }

    @Test
    public void folderTabReturnsToItsScrollRow() throws Exception {
        // Adds folders d10 to d21, so the folder tab reads clips, d10 … d21, films, and so on; row
        // 7 is then d16 (clips 0, d10 1, … d15 6, d16 7).
        for (int i = 0; i < 12; i++)
            Host.writeVideo(new File(Host.DISK1, "d" + (10 + i) + "/v.mp4"), 40);
        host.scanDisks();
        host.idleFor(100);
        openList();
        clickInList(R.id.folder_image);
        ListView view = list.findViewById(R.id.list_view);
        // Scrolling so row 6 is the first visible one sets the position that going back up must
        // restore.
        view.setSelection(6);
        host.idle();
        tapRow(7);
        assertEquals("d16", ((TextView) list.findViewById(R.id.folder_title)).getText().toString());
        clickInList(R.id.folder_title_layout);
        assertEquals(6, ((ListView) list.findViewById(R.id.list_view)).getFirstVisiblePosition());
    }

    @Test
    public void searchFindsVideosBelowTheListsFolder() {
        openList();
        clickInList(R.id.search_btn);
        assertEquals(View.VISIBLE, list.findViewById(R.id.search_view).getVisibility());
        search("b");
        assertEquals("[b]", rows(list).toString());
        // Search reaches below the list's folder: "f" also finds f2 in films/deep.
        search("f");
        assertEquals("[f1, f2, f3]", rows(list).toString());
        // With no match, the no-result view replaces the list view.
        search("zzz");
        assertEquals(View.VISIBLE, list.findViewById(R.id.search_result_view).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.list_view).getVisibility());
        clickInList(R.id.search_del);
        assertEquals("", ((EditText) list.findViewById(R.id.search_text)).getText().toString());
        // A second press on the search button closes the search view and brings back the full root
        // list.
        clickInList(R.id.search_btn);
        assertEquals(View.GONE, list.findViewById(R.id.search_view).getVisibility());
        assertEquals(ROOT_VIDEOS, rows(list).toString());

        clickInList(R.id.folder_image);
        tapRow(1);
        clickInList(R.id.search_btn);
        // With work held, the "f" search is still pending when "3" is searched; after release only
        // the later search's result, f3, is shown.
        host.holdBackgroundWork(); // the next search starts before this one has run
        search("f");
        search("3");
        host.releaseBackgroundWork();
        assertEquals("[f3]", rows(list).toString());
        tapRow(0);
        host.idleFor(100);
        assertEquals("/storage/udisk/films/f3.mp4", playing());
    }

    @Test
    public void hardKeysMoveTheSelectionAndPlayIt() {
        openList();
        // Key 168 moves the preselection down one row and 169 moves it back up; the highlight
        // comes from the media_preselected_bg background.
        key(168);
        assertTrue(preselected(1));
        key(169);
        assertTrue(preselected(0));
        assertFalse(preselected(1));
        // Two more 168 presses take the preselection from row 0 to row 2, c1, and 141 plays it.
        key(168);
        key(168);
        key(141);
        host.closeList();
        host.idleFor(100);
        assertEquals("/storage/udisk/clips/c1.mp4", playing());

        openList();
        // c1, now playing, is row 2, so 168 preselects row 3; after 3 s idle that highlight is no
        // longer shown.
        key(168);
        host.idleFor(3000);
        assertFalse(preselected(3));
    }

    @Test
    public void backReturnsToTheSameFileAndLoadingShowsWhileAListIsBuilt() {
        host.idleFor(3000);
        openList();
        host.holdBackgroundWork();
        // With background work held, switching to the folder tab leaves its listing pending, and
        // the loading layout shows until it is released.
        clickInList(R.id.folder_image);
        host.idleFor(200);
        assertEquals(View.VISIBLE, list.findViewById(R.id.loading_layout).getVisibility());
        host.releaseBackgroundWork();
        host.idleFor(400);
        assertEquals(View.INVISIBLE, list.findViewById(R.id.loading_layout).getVisibility());

        // Leaving the list with back must keep 9lives playing past 3 s rather than restart it.
        clickInList(R.id.back);
        host.closeList();
        host.idleFor(1500);
        assertEquals("/storage/udisk/9lives.mp4", playing());
        assertTrue(position() > 3000);
    }
}
