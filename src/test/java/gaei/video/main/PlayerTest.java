/*
 * Robolectric tests for the player screen: starting with or without a disk, play and pause, next
 * and previous, seeking by drag, hiding the controls, errors, audio-source sharing, the driving
 * ban, autoplay intents and cleanup when closed. Most tests begin with startWithThreeVideos, which
 * writes a.mp4, b.mp4 and sub/c.mp4, scans and starts the activity; they then act through clicks,
 * the key helper, broadcasts or host.player lifecycle calls and read back the playing path,
 * prompt, widgets, cluster commands and backup settings. The popup helper reports only a popup
 * that is still showing, so a dismissed dialog reads as null.
 */
package gaei.video.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioSourceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import gaei.thundersoft.backup.SettingBackup;
import gaei.video.Host;
import gaei.video.HostTest;
import gaei.video.R;
import gaei.video.application.UsbVideoApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PlayerTest extends HostTest {

    /** a.mp4 (95 s), b.mp4 (30 s) and sub/c.mp4 (40 s) on port 1, scanned; the player started. */
    private void startWithThreeVideos() throws Exception {
        Host.writeVideo(new File(Host.DISK1, "a.mp4"), 95);
        Host.writeVideo(new File(Host.DISK1, "b.mp4"), 30);
        Host.writeVideo(new File(Host.DISK1, "sub/c.mp4"), 40);
        host.scanDisks();
        activity = host.start();
    }

    /**
     * True when the play button's background was built from the pause drawable, which the tests
     * take as "playing".
     */
    private boolean buttonShowsPause() {
        return shadowOf(activity.findViewById(R.id.play).getBackground()).getCreatedFromResId()
                == R.drawable.video_play_btn_pause;
    }

    /**
     * The 400 ms idle before the key lets earlier actions settle; the key goes straight to onKeyUp
     * as a key-up event.
     */
    private void key(int code) {
        host.idleFor(400);
        activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        host.idle();
    }

    private static PopupWindow popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    @Test
    public void startWithDiskPlaysTheFirstVideo() throws Exception {
        startWithThreeVideos();

        // The play list holds all three videos, including the one in sub, and the first by name,
        // a.mp4, plays.
        assertEquals(3, ((UsbVideoApplication) activity.getApplication()).getTotalPlayList().size());
        assertEquals("/storage/udisk/a.mp4", playing());
        assertEquals(null, prompt());
        assertEquals("USB1", text(R.id.usb_text));
        // The total time is mm:ss of 95 s: 1 minute and 35 seconds gives "01:35".
        assertEquals("01:35", text(R.id.play_menu_total_duration));
        assertTrue(buttonShowsPause());
        assertEquals("a.mp4", Host.clusterTitle());
        // The cluster must get the title, the command "103 3" and a 102 command whose data carries
        // the same 1 min 35 s as the screen.
        List<String> commands = Host.clusterCommands();
        assertTrue(commands.toString(), commands.contains("103 3"));
        assertTrue(commands.toString(), commands.stream().anyMatch(c -> c.startsWith("102 ") && c.contains("totalMinute=1, totalSecond=35")));
    }

    @Test
    public void startWithoutVideosShowsWhy() throws Exception {
        // With no disk folder the prompt names the missing disk and the menu button is hidden.
        activity = host.start();
        assertEquals("No USB disk connected", prompt());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu).getVisibility());

        Host.DISK1.mkdirs();
        host.scanDisks();
        activity = host.start();
        assertEquals("No video files on the USB disk", prompt());

        // A media_scan_state of 1 makes a fresh start show the scanning prompt; once it is set
        // back to 0, the screen within 15 s again reports that the disk holds no videos.
        Settings.Global.putInt(activity.getContentResolver(), "media_scan_state", 1);
        activity = host.start();
        assertEquals("Scanning the USB disk…", prompt());
        Settings.Global.putInt(activity.getContentResolver(), "media_scan_state", 0);
        host.idleFor(15000);
        assertEquals("No video files on the USB disk", prompt());
    }

    @Test
    public void playButtonAndKeyTogglePlayback() throws Exception {
        startWithThreeVideos();
        host.idleFor(2000);
        assertEquals("00:02", text(R.id.play_menu_current_position));
        SeekBar bar = activity.findViewById(R.id.play_func_progress_bar);
        int progress = bar.getProgress();

        // While paused, the bar must stay within 100 of 600 ms past where it stood, over 2 s of
        // idle.
        click(R.id.play);
        assertFalse(buttonShowsPause());
        host.idleFor(2000);
        assertEquals(progress + 600, bar.getProgress(), 100);

        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(buttonShowsPause());
        host.idleFor(1000);
        // Resumed for 1 s, the bar passes progress + 1500: about 600 + 1000 = 1600 ms beyond the
        // reading taken before the pause.
        assertTrue(bar.getProgress() > progress + 1500);
    }

    @Test
    public void nextAndPrevMoveThroughTheListAndWrap() throws Exception {
        startWithThreeVideos();
        click(R.id.next);
        assertEquals("/storage/udisk/b.mp4", playing());
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("/storage/udisk/sub/c.mp4", playing());
        // ZOOM_IN acts as next and wraps from the last video, c, to a; ZOOM_OUT acts as previous
        // and wraps from a back to c.
        key(KeyEvent.KEYCODE_ZOOM_IN);
        assertEquals("/storage/udisk/a.mp4", playing());
        key(KeyEvent.KEYCODE_ZOOM_OUT);
        assertEquals("/storage/udisk/sub/c.mp4", playing());
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("/storage/udisk/b.mp4", playing());

        host.idleFor(4000);
        // Four seconds into b, previous restarts b instead of going to a, so the bar reads under 2
        // s one second later.
        click(R.id.prev);
        host.idleFor(1000);
        assertEquals("/storage/udisk/b.mp4", playing());
        assertTrue(((SeekBar) activity.findViewById(R.id.play_func_progress_bar)).getProgress() < 2000);
    }

    @Test
    public void draggingTheBarSeeks() throws Exception {
        startWithThreeVideos();
        SeekBar bar = activity.findViewById(R.id.play_func_progress_bar);
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, y, 0));
        // Moving to mid-bar on a 95 s video shows the adjust label, mm:ss of the dragged position,
        // with the target past 30 s.
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_menu_adjust_position).getVisibility());
        assertEquals(text(R.id.play_menu_adjust_position), String.format("%02d:%02d", bar.getProgress() / 60000, bar.getProgress() / 1000 % 60));
        int target = bar.getProgress();
        assertTrue(target > 30000);
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        host.idleFor(300);

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.play_menu_adjust_position).getVisibility());
        host.idleFor(5000);
        // After release the seek lands on target; 300 ms plus 5000 ms of playing gives target +
        // 5300, within 400, and the saved last position follows the bar.
        assertEquals(target + 5300, bar.getProgress(), 400);
        assertEquals(bar.getProgress(), SettingBackup.getInstance().readInt(SettingBackup.BackupIndex.VIDEO_LAST_POSITION), 400);
    }

    @Test
    public void tappingTheScreenHidesAndShowsTheControls() throws Exception {
        startWithThreeVideos();
        View menu = activity.findViewById(R.id.left_menu);
        View controls = activity.findViewById(R.id.func_control);
        // One tap slides the left menu 200 to the left and the controls 260 down; a second tap
        // brings both back, and after 5 s untouched they hide again.
        click(R.id.play_view);
        host.idleFor(500);
        assertEquals(-200f, menu.getTranslationX(), 0.1);
        assertEquals(260f, controls.getTranslationY(), 0.1);

        click(R.id.play_view);
        host.idleFor(500);
        assertEquals(0f, menu.getTranslationX(), 0.1);
        assertEquals(0f, controls.getTranslationY(), 0.1);
        host.idleFor(5000);
        assertEquals(-200f, menu.getTranslationX(), 0.1);
    }

    @Test
    public void endOfFilePlaysNextAndARefusedFileIsDropped() throws Exception {
        Host.writeVideo(new File(Host.DISK1, "b.mp4"), 30);
        // A 40 s media info that raises an error 500 ms in, registered for sub/c.mp4 after start
        // so a.mp4 and b.mp4 stay playable.
        ShadowMediaPlayer.MediaInfo refused = new ShadowMediaPlayer.MediaInfo(40000, 0);
        refused.scheduleErrorAtOffset(500, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        startWithThreeVideos();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/storage/udisk/sub/c.mp4"), refused);
        // next starts b (30 s); 31 s later b has ended and c has taken over, and 1 s after that
        // c's error raises the popup.
        click(R.id.next);
        host.idleFor(31000);
        assertEquals("/storage/udisk/sub/c.mp4", playing());
        host.idleFor(1000);
        PopupWindow popup = popup();
        assertEquals("The file cannot be played.", ((TextView) popup.getContentView().findViewById(R.id.message)).getText().toString());
        // Confirming the popup moves on to a.mp4 and removes c from the play list, leaving two
        // entries.
        popup.getContentView().findViewById(R.id.ok).performClick();
        host.idleFor(100);
        assertEquals(null, popup());
        assertEquals("/storage/udisk/a.mp4", playing());
        assertEquals(2, ((UsbVideoApplication) activity.getApplication()).getTotalPlayList().size());
    }

    @Test
    public void anotherAudioHolderPausesUntilItLetsGo() throws Exception {
        startWithThreeVideos();
        // A second AudioSourceManager taking source 1 pauses the player; abandoning it resumes
        // playback.
        AudioSourceManager other = new AudioSourceManager(activity);
        other.requestAudioSource((id, action) -> { }, 1);
        host.idle();
        assertFalse(buttonShowsPause());

        other.abandonAudioSource(1);
        host.idle();
        assertTrue(buttonShowsPause());
    }

    @Test
    public void drivingBansPlaybackUntilParked() throws Exception {
        startWithThreeVideos();
        Intent status = new Intent(MainActivity.VEHICLE_STATUS_TEST_BROADCAST);
        activity.sendBroadcast(status.putExtra("ACC", 1).putExtra("PARK", 0));
        host.idle();
        assertEquals(null, prompt()); // a sender without the permission is not heard
        assertTrue(buttonShowsPause());

        // The same intent, still carrying ACC 1 and PARK 0, is sent again with the permission and
        // now bans playback.
        activity.sendBroadcast(status, MainActivity.VEHICLE_STATUS_PERMISSION);
        host.idle();
        assertEquals("Video is not available while driving", prompt());
        assertFalse(buttonShowsPause());

        // PARK 1 on the same intent lifts the ban: the prompt clears and playback resumes.
        activity.sendBroadcast(status.putExtra("PARK", 1), MainActivity.VEHICLE_STATUS_PERMISSION);
        host.idle();
        assertEquals(null, prompt());
        assertTrue(buttonShowsPause());
    }

    @Test
    public void backGoesHomeAndLetsTheAudioSourceGo() throws Exception {
        List<Integer> actions = new ArrayList<>();
        // A listener on source 7, registered before the player starts, records each action it is
        // sent, in order.
        new AudioSourceManager(RuntimeEnvironment.getApplication()).requestAudioSource((id, action) -> actions.add(action), 7);
        startWithThreeVideos();
        click(R.id.back);

        assertTrue(activity.isFinishing());
        assertEquals(Intent.CATEGORY_HOME, shadowOf(activity).getNextStartedActivity().getCategories().iterator().next());
        // Pausing and stopping the player after back must send the earlier holder STOP and then
        // RESTORE, and leave the current play path empty.
        host.player.pause().stop();
        assertEquals(List.of(AudioSourceManager.ACTION_STOP, AudioSourceManager.ACTION_RESTORE), actions);
        assertEquals("", ((UsbVideoApplication) activity.getApplication()).getCurPlayPath());
    }

    @Test
    public void closedByTheSystemItLeavesNoReceiverOrObserver() throws Exception {
        startWithThreeVideos();
        // Pause, stop and destroy stand in for the system closing the activity; afterwards no
        // receiver or video content observer may remain registered.
        host.player.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        assertTrue(shadowOf(activity.getContentResolver())
                .getContentObservers(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).isEmpty());
    }

    @Test
    public void autoplayIntentResumesUnlessTheUserPaused() throws Exception {
        startWithThreeVideos();
        // An autoplay intent resumes playback that another audio holder paused.
        Intent autoplay = new Intent().putExtra("autoplay", true);
        AudioSourceManager other = new AudioSourceManager(activity);
        other.requestAudioSource((id, action) -> { }, 1);
        host.idle();
        assertFalse(buttonShowsPause());
        host.player.newIntent(autoplay);
        host.idle();
        assertTrue(buttonShowsPause());

        // After the user pauses with the play button, the same autoplay intent must not resume
        // playback.
        click(R.id.play);
        assertFalse(buttonShowsPause());
        host.player.newIntent(autoplay);
        host.idle();
        assertFalse(buttonShowsPause());
    }
}
