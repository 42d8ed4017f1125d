/*
 * Checks how the player follows the disks. It covers resuming the file saved in SettingBackup,
 * switching between two disks by the source drawer or a new intent, mount and eject broadcasts,
 * and media store rescans. quitAndStartAgain leaves by the back button, pauses and stops the old
 * controller, and starts a new activity, so each start reads the saved settings afresh.
 */
package gaei.video.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import gaei.thundersoft.backup.SettingBackup;
import gaei.video.Host;
import gaei.video.HostTest;
import gaei.video.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class DiskTest extends HostTest {

    private void quitAndStartAgain() {
        click(R.id.back);
        host.player.pause().stop();
        activity = host.start();
    }

    private void broadcast(String action, String disk) {
        activity.sendBroadcast(new Intent(action, Uri.parse("file://" + disk)));
        host.idleFor(100);
    }

    @Test
    public void aLaterStartResumesTheRememberedFile() throws Exception {
        Host.writeVideo(new File(Host.DISK1, "a.mp4"), 95);
        File b = Host.writeVideo(new File(Host.DISK1, "sub/b.mp4"), 30);
        host.scanDisks();
        activity = host.start();
        // The list is a, then sub/b. Next moves to b, and six seconds later the record holds b's
        // name, its byte length and its position.
        click(R.id.next);
        host.idleFor(6000);
        SettingBackup settings = SettingBackup.getInstance();
        // The name drops the leading slash and turns the disk path's slashes into underscores,
        // keeping the part inside the disk as it is.
        assertEquals("storage_udisk_sub/b.mp4", settings.readString(SettingBackup.BackupIndex.VIDEO_LAST_PLAYFILENAME));
        assertEquals(b.length(), settings.readLong(SettingBackup.BackupIndex.VIDEO_LAST_PLAYFILESIZE));
        // The int is compared as a double within 1000, so any saved position from 4000 to 6000
        // passes.
        assertEquals(5000, settings.readInt(SettingBackup.BackupIndex.VIDEO_LAST_POSITION), 1000);

        quitAndStartAgain();
        // A fresh start goes straight to the saved b, is past 4000 ms within a second, and still
        // lists both files, the subfolder's included.
        assertEquals(b.getPath(), playing());
        host.idleFor(1000);
        assertTrue(position() > 4000);
        assertEquals(2, listSize());

        // One appended byte makes b's length differ from the saved size, so the next start ignores
        // the record and plays the first file, a.
        try (FileOutputStream out = new FileOutputStream(b, true)) {
            out.write(1);
        }
        quitAndStartAgain();
        assertEquals("/storage/udisk/a.mp4", playing());

        // A name on the second disk, which is absent here, also falls back to a, even with the
        // right size.
        settings.writeString(SettingBackup.BackupIndex.VIDEO_LAST_PLAYFILENAME, "storage_udisk2_sub/b.mp4");
        settings.writeLong(SettingBackup.BackupIndex.VIDEO_LAST_PLAYFILESIZE, b.length());
        quitAndStartAgain();
        assertEquals("/storage/udisk/a.mp4", playing());

        settings.writeString(SettingBackup.BackupIndex.VIDEO_LAST_PLAYFILENAME, "storage_udisk_sub/gone.mp4");
        quitAndStartAgain();
        assertEquals("/storage/udisk/a.mp4", playing());
    }

    @Test
    public void theSourceDrawerSwitchesBetweenTwoDisks() throws Exception {
        Host.writeVideo(new File(Host.DISK1, "a.mp4"), 95);
        Host.writeVideo(new File(Host.DISK2, "x.mp4"), 50);
        Host.writeVideo(new File(Host.DISK2, "y.mp4"), 50);
        host.scanDisks();
        activity = host.start();
        host.idleFor(3000);
        DrawerLayout drawer = activity.findViewById(R.id.source_change_drawerlayout);

        // The first tap opens the drawer with the first disk's icon marked selected, the disk now
        // playing.
        click(R.id.usb_image);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        assertEquals(R.drawable.popup_source_usb_selected,
                shadowOf(((android.widget.ImageView) activity.findViewById(R.id.usb1_image)).getDrawable()).getCreatedFromResId());
        // Choosing the second disk closes the drawer, relabels the source, and plays its first
        // file from a two-file list.
        click(R.id.usb2_image);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertEquals("USB2", text(R.id.usb_text));
        assertEquals("/storage/udisk2/x.mp4", playing());
        assertEquals(2, listSize());
        host.idleFor(2000);

        click(R.id.usb_image);
        click(R.id.usb1_image);
        assertEquals("USB1", text(R.id.usb_text));
        assertEquals("/storage/udisk/a.mp4", playing());
        host.idleFor(1000);
        // About 4.6 s of a had played before the switch, so being past 4000 ms a second after
        // returning means a resumed rather than restarted.
        assertTrue(position() > 4000);

        // A new intent with UIID USB2 switches disks as the drawer did, and x, played for about 4
        // s before, resumes past 3000 ms.
        host.player.newIntent(new Intent().putExtra("UIID", "USB2"));
        host.idleFor(100);
        assertEquals("USB2", text(R.id.usb_text));
        assertEquals("/storage/udisk2/x.mp4", playing());
        host.idleFor(1000);
        assertTrue(position() > 3000);

        // With the first disk gone, tapping the source icon leaves the drawer closed.
        Host.remove(Host.DISK1);
        click(R.id.usb_image);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void mountPlaysAndEjectExits() throws Exception {
        Host.writeVideo(new File(Host.DISK1, "a.mp4"), 95);
        host.scanDisks();
        File away = new File("/storage/udisk.away");
        // Renamed after scanning, so the media store still lists a.mp4 but no disk is at the path
        // when the player starts.
        Host.DISK1.renameTo(away);
        activity = host.start();
        assertEquals("No USB disk connected", prompt());

        away.renameTo(Host.DISK1);
        broadcast(Intent.ACTION_MEDIA_MOUNTED, "/storage/udisk");
        assertEquals(null, prompt());
        assertEquals("/storage/udisk/a.mp4", playing());

        broadcast(Intent.ACTION_MEDIA_EJECT, "/storage/udisk");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ejectWhileTheListIsOpenClosesItAndExits() throws Exception {
        Host.writeVideo(new File(Host.DISK1, "a.mp4"), 95);
        host.scanDisks();
        activity = host.start();
        click(R.id.menu);
        // The menu tap asks for the list, which openList starts with the player stopped behind it.
        FileListActivity list = host.openList();

        broadcast(Intent.ACTION_MEDIA_EJECT, "/storage/udisk");
        assertTrue(list.isFinishing());
        // closeList hands back the list's result and brings the player forward, which then
        // finishes too.
        host.closeList();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mediaStoreChangesRescanTheDisk() throws Exception {
        Host.DISK1.mkdirs();
        host.scanDisks();
        activity = host.start();
        assertEquals("No video files on the USB disk", prompt());

        // With the global media_scan_state at 1, a scanner-finished broadcast shows the scanning
        // prompt; at 0 the no-video prompt returns.
        Settings.Global.putInt(activity.getContentResolver(), "media_scan_state", 1);
        broadcast(Intent.ACTION_MEDIA_SCANNER_FINISHED, "/storage/udisk");
        assertEquals("Scanning the USB disk…", prompt());
        Settings.Global.putInt(activity.getContentResolver(), "media_scan_state", 0);
        broadcast(Intent.ACTION_MEDIA_SCANNER_FINISHED, "/storage/udisk");
        assertEquals("No video files on the USB disk", prompt());

        // No broadcast here: scanning a new file into the media store is enough, within 100 ms, to
        // start it playing.
        Host.writeVideo(new File(Host.DISK1, "a.mp4"), 95);
        host.scanDisks();
        host.idleFor(100);
        assertEquals(null, prompt());
        assertEquals("/storage/udisk/a.mp4", playing());

        // A second file only grows the list; a keeps playing.
        Host.writeVideo(new File(Host.DISK1, "b.mp4"), 95);
        host.scanDisks();
        host.idleFor(100);
        assertEquals(2, listSize());
        assertEquals("/storage/udisk/a.mp4", playing());
    }
}
