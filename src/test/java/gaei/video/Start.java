/*
 * Runs the player as the launcher would, against whatever lies under the two disk paths. Unlike
 * HostTest it does not set the disks aside first. It then prints a text summary of the screen and
 * saves the window's pixels to target/start.png. The qualifiers fix a landscape 1280 by 720 dp
 * mdpi window, and native graphics mode makes drawing put real pixels into the bitmap.
 */
package gaei.video;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import gaei.video.application.UsbVideoApplication;
import gaei.video.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start: runs MainActivity as the launcher would, on whatever disk the user has
 * put into /storage/udisk/ (and /storage/udisk2/), prints what the screen shows and saves it as
 * target/start.png.
 */
@RunWith(VideoTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.scanDisks();
        MainActivity activity = host.start();
        // Lets two seconds pass on the main looper, task by task, before the screen is read.
        host.idleFor(2000);

        System.out.println(describe(activity));
        View window = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view, so the picture covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // A relative path, resolved against the directory the run starts in.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + png.getPath());
    }

    /**
     * Adds one line per visible part. The prompt and the source appear only while they show. The
     * file, time, button and cluster lines appear only while a path is playing.
     */
    static String describe(MainActivity activity) {
        StringBuilder s = new StringBuilder();
        TextView prompt = activity.findViewById(R.id.prompt_text);
        if (prompt.getVisibility() == View.VISIBLE)
            s.append("prompt:  ").append(prompt.getText()).append('\n');
        if (activity.findViewById(R.id.video_usb_source).getVisibility() == View.VISIBLE)
            s.append("source:  ").append(((TextView) activity.findViewById(R.id.usb_text)).getText()).append('\n');
        String playing = ((UsbVideoApplication) activity.getApplication()).getCurPlayPath();
        if (!playing.isEmpty()) {
            // The resource the play button's background was created from tells which image shows;
            // the pause image is reported as playing.
            int button = shadowOf(activity.findViewById(R.id.play).getBackground()).getCreatedFromResId();
            // Host.clusterTitle is null when the cluster got no title, and then appends as the
            // text null.
            s.append("file:    ").append(playing).append('\n')
                    .append("time:    ").append(((TextView) activity.findViewById(R.id.play_menu_current_position)).getText())
                    .append(" / ").append(((TextView) activity.findViewById(R.id.play_menu_total_duration)).getText()).append('\n')
                    .append("button:  ").append(button == R.drawable.video_play_btn_pause ? "pause (playing)" : "play (paused)").append('\n')
                    .append("cluster: ").append(Host.clusterTitle()).append('\n');
        }
        return s.toString();
    }
}
