package gaei.video;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.providers.media.MediaProvider;

import gaei.thundersoft.backup.SettingBackup;
import gaei.video.main.FileListActivity;
import gaei.video.main.MainActivity;

import android.cluster.ClusterManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the host's parts around the app under Robolectric (shared/NOTES.md): the media store
 * and its scanner, the cluster service, the media player's knowledge of each file, the surface
 * that is created while the player shows it, and the main looper with AsyncTask work run in
 * place.
 */
public class Host {
    public static final File DISK1 = new File("/storage/udisk");
    public static final File DISK2 = new File("/storage/udisk2");
    /** Duration given to a file whose length can't be read from an MP4 header. */
    public static final int DEFAULT_DURATION = 60000;

    public final ClusterManager cluster = new ClusterManager();
    public final MediaProvider mediaStore;
    public ActivityController<MainActivity> player;
    public MainActivity activity;
    public ActivityController<FileListActivity> list;
    private Intent mListRequest;
    private boolean mSurfaceCreated;
    private boolean mHoldBackgroundWork;
    private final List<Runnable> mHeldWork = new ArrayList<>();

    public Host() {
        ShadowPausedAsyncTask.overrideExecutor(work -> {
            if (mHoldBackgroundWork)
                mHeldWork.add(work);
            else
                work.run();
        });
        mediaStore = Robolectric.setupContentProvider(MediaProvider.class, "media");
        SettingBackup settings = SettingBackup.getInstance();
        settings.writeString(SettingBackup.BackupIndex.VIDEO_LAST_PLAYFILENAME, null);
        settings.writeLong(SettingBackup.BackupIndex.VIDEO_LAST_PLAYFILESIZE, 0);
        settings.writeInt(SettingBackup.BackupIndex.VIDEO_LAST_POSITION, -1);
    }

    /** The media scanner's run over each mounted disk; the player learns each file's duration. */
    public void scanDisks() {
        for (File disk : new File[]{DISK1, DISK2}) {
            if (disk.isDirectory())
                mediaStore.scan(disk.getPath());
        }
        Cursor c = mediaStore.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA}, null, null, null);
        while (c.moveToNext()) {
            String path = c.getString(0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                    new ShadowMediaPlayer.MediaInfo(durationOf(new File(path)), 0));
        }
        c.close();
    }

    /** Starts the player as the launcher would, with the cluster service registered, and lets 100 ms pass. */
    public MainActivity start(Intent intent) {
        player = Robolectric.buildActivity(MainActivity.class, intent);
        activity = player.get();
        ShadowContextImpl context = Shadow.extract(activity.getBaseContext());
        context.setSystemService("cluster", cluster);
        mSurfaceCreated = false;
        player.setup();
        idleFor(100); // playback starts a moment after the surface

        return activity;
    }

    public MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Holds AsyncTask work back, as a busy device would, until released. */
    public void holdBackgroundWork() {
        mHoldBackgroundWork = true;
    }

    /** Runs the work held back, and lets later work run at once again. */
    public void releaseBackgroundWork() {
        mHoldBackgroundWork = false;
        while (!mHeldWork.isEmpty())
            mHeldWork.remove(0).run();
        idle();
    }

    /** Starts the activity the player asked for with startActivityForResult; the player goes behind it. */
    public FileListActivity openList() {
        mListRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        player.pause().stop();
        idle();
        list = Robolectric.buildActivity(FileListActivity.class, mListRequest).setup();
        idle();
        return list.get();
    }

    /** Hands the finished list's result to the player and brings the player back to the front. */
    public void closeList() {
        FileListActivity done = list.get();
        shadowOf(activity).receiveResult(mListRequest, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        player.restart().resume();
        list.pause().stop().destroy();
        list = null;
        idle();
    }

    /** Runs what is due on the main looper, creating or destroying the surface as it shows. */
    public void idle() {
        do {
            ShadowLooper.idleMainLooper();
        } while (syncSurface());
        drawFrame();
        ShadowLooper.idleMainLooper();
    }

    /** Draws the windows, as the display would; views that scroll (the drawer) move on in it. */
    private void drawFrame() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        if (activity != null)
            activity.getWindow().getDecorView().draw(canvas);
        if (list != null && list.get().getWindow() != null)
            list.get().getWindow().getDecorView().draw(canvas);
    }

    /**
     * Lets time pass task by task. The app starts a thread for its seek-bar updates, which posts
     * to the main looper; after a task that started one, the thread is waited for, so that its
     * messages are timed as on a device.
     */
    public void idleFor(long millis) {
        idle();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        long next;
        while ((next = main.getNextScheduledTaskTime().toMillis()) > 0 && next <= end) {
            int threads = Thread.activeCount();
            main.idleFor(Math.max(0, next - SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS);
            for (int wait = 0; wait < 200 && Thread.activeCount() > threads; wait++) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        main.idleFor(end - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        idle();
    }

    private boolean syncSurface() {
        if (activity == null)
            return false;
        SurfaceView view = activity.findViewById(R.id.play_view);
        boolean shown = view.isShown() && !activity.isFinishing();
        if (shown == mSurfaceCreated)
            return false;
        mSurfaceCreated = shown;
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            if (shown)
                callback.surfaceCreated(holder);
            else
                callback.surfaceDestroyed(holder);
        }
        return true;
    }

    /** The last title the cluster was sent (command 101), or null. */
    public static String clusterTitle() {
        String title = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ClusterManager.TAG)) {
            int at = item.msg.indexOf("mediaName=");
            if (item.msg.startsWith("101 ") && at >= 0)
                title = item.msg.substring(at + 10, item.msg.lastIndexOf("}]"));
        }
        return title;
    }

    /** The commands the cluster was sent, in order, as "command data". */
    public static List<String> clusterCommands() {
        List<String> commands = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ClusterManager.TAG))
            commands.add(item.msg);
        return commands;
    }

    /** Writes a small MP4-like file whose movie header gives the duration. */
    public static File writeVideo(File file, int seconds) throws IOException {
        file.getParentFile().mkdirs();
        byte[] box = new byte[48];
        putInt(box, 0, box.length);
        System.arraycopy("mvhd".getBytes(StandardCharsets.US_ASCII), 0, box, 4, 4);
        putInt(box, 20, 1000);
        putInt(box, 24, seconds * 1000);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(box);
        }
        return file;
    }

    /** Puts a disk the user left in a port aside, so that tests start with none. */
    public static void setDisksAside() {
        for (File disk : new File[]{DISK1, DISK2}) {
            File kept = new File(disk.getPath() + ".kept");
            if (disk.exists() && !kept.exists())
                disk.renameTo(kept);
            remove(disk);
        }
    }

    /** Removes the tests' disks and gives back what setDisksAside put aside. */
    public static void restoreDisks() {
        for (File disk : new File[]{DISK1, DISK2}) {
            remove(disk);
            new File(disk.getPath() + ".kept").renameTo(disk);
        }
    }

    /** Removes a folder with all it holds. */
    public static void remove(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files)
                remove(f);
        }
        file.delete();
    }

    private static void putInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++)
            b[at + i] = (byte) (value >>> (24 - 8 * i));
    }

    /** Reads the duration from an MP4/MOV movie header near either end of the file. */
    static int durationOf(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            int window = (int) Math.min(in.length(), 4 << 20);
            for (long from : new long[]{0, in.length() - window}) {
                byte[] b = new byte[window];
                in.seek(from);
                in.readFully(b);
                for (int i = 4; i + 36 <= b.length; i++) {
                    if (b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd') {
                        boolean v1 = b[i + 4] == 1;
                        long scale = getInt(b, i + (v1 ? 24 : 16));
                        long length = v1 ? (getInt(b, i + 28) << 32 | getInt(b, i + 32)) : getInt(b, i + 20);
                        if (scale > 0)
                            return (int) (length * 1000 / scale);
                    }
                }
            }
        } catch (IOException e) {
            // unreadable: the default below
        }
        return DEFAULT_DURATION;
    }

    private static long getInt(byte[] b, int at) {
        long v = 0;
        for (int i = 0; i < 4 && at + i < b.length; i++)
            v = v << 8 | (b[at + i] & 0xff);
        return v;
    }
}
