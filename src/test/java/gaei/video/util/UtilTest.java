/*
 * Robolectric tests for utilities: FileUtils' folder-list task and duplicate filter, Parameter's
 * time formatting and UsbDiskUtil's mount check. The video helper builds list items the way the
 * task expects: the name after the last slash, the display name without extension, type VIDEO. The
 * folder test runs the task twice: once to completion to check order and merging, once with an
 * inline executor and a list that cancels the task partway through.
 */
package gaei.video.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gaei.video.Host;
import gaei.video.VideoTestRunner;
import gaei.video.common.MediaFolderAndFileItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(VideoTestRunner.class)
public class UtilTest {

    private static MediaFolderAndFileItem video(String path) {
        MediaFolderAndFileItem item = new MediaFolderAndFileItem();
        // The name is everything after the last slash; the display name drops the text from the
        // last dot on, so "x.mp4" gives "x".
        String name = path.substring(path.lastIndexOf('/') + 1);
        item.setType(Parameter.VIDEO);
        item.setName(name);
        item.setDisplayName(name.substring(0, name.lastIndexOf('.')));
        item.setPath(path);
        return item;
    }

    @Test
    public void folderListShowsEachFolderOnceBeforeTheVideos() throws Exception {
        List<MediaFolderAndFileItem> total = new ArrayList<MediaFolderAndFileItem>();
        total.add(video("/storage/udisk/b.mp4"));
        total.add(video("/storage/udisk/films/x.mp4"));
        total.add(video("/storage/udisk/films/deep/y.mkv"));
        total.add(video("/storage/udisk/a.avi"));
        total.add(video("/storage/udisk/clips/z.mp4"));
        List<MediaFolderAndFileItem> out = new ArrayList<MediaFolderAndFileItem>();
        FileUtils.FilterVideoListTask task = new FileUtils.FilterVideoListTask();
        task.setParameter(null, "/storage/udisk/", out);
        // Relative to /storage/udisk/, x.mp4 and deep/y.mkv both map to the films folder, so it
        // shows up twice until filterRepeatItem merges it.
        task.execute(total).get();

        // After merging four items remain, folders first and then videos, each by name: clips,
        // films, a.avi, b.mp4.
        assertEquals(4, FileUtils.filterRepeatItem(out));
        String[] names = {"clips", "films", "a.avi", "b.mp4"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], out.get(i).getName());
        }
        // A folder item's path has no trailing slash and its type is FOLDER.
        assertEquals("/storage/udisk/films", out.get(1).getPath());
        assertEquals(Parameter.FOLDER, out.get(1).getType());

        // Cancelled while it runs (the folder is left), the task stops at its next item.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<MediaFolderAndFileItem> few = new ArrayList<MediaFolderAndFileItem>();
        FileUtils.FilterVideoListTask left = new FileUtils.FilterVideoListTask();
        left.setParameter(null, "/storage/udisk/", few);
        left.execute(new ArrayList<MediaFolderAndFileItem>(total) {
            @Override
            public MediaFolderAndFileItem get(int index) {
                // Reading item 2 cancels the task; that item is still handled, so b, films and
                // films again give three entries, and item 3 is never reached.
                if (index == 2)
                    left.cancel(false);
                return super.get(index);
            }
        });
        assertEquals(3, few.size());
    }

    @Test
    public void millisToStringAddsHoursOnlyFromOneHour() {
        // Minutes are not zero-padded and leftover milliseconds are dropped: 59999 ms shows
        // "0:59", and hours appear only from 3600000 ms.
        assertEquals("0:59", Parameter.millisToString(59999));
        assertEquals("1:00", Parameter.millisToString(60000));
        assertEquals("59:59", Parameter.millisToString(3599999));
        assertEquals("1:00:00", Parameter.millisToString(3600000));
    }

    @Test
    public void diskCountsAsMountedWhileItsFolderExists() {
        // Puts the test disks aside so DISK1 can be made and removed here, and restores them in
        // finally even when an assertion fails.
        Host.setDisksAside();
        try {
            Host.DISK1.mkdirs();
            // The path passes while DISK1's folder exists, the second path fails while only DISK1
            // has been created, and once DISK1 is deleted the first path fails too.
            assertTrue(UsbDiskUtil.isUsbDiskMounted("/mnt/udisk "));
            assertFalse(UsbDiskUtil.isUsbDiskMounted("/mnt/udisk2 "));
            Host.DISK1.delete();
            assertFalse(UsbDiskUtil.isUsbDiskMounted("/mnt/udisk "));
        } finally {
            Host.restoreDisks();
        }
    }
}
