package gaei.video;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import gaei.video.application.UsbVideoApplication;
import gaei.video.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

/** A test of the player on the host: no disk in either port at first, and what the screen shows. */
@RunWith(VideoTestRunner.class)
public abstract class HostTest {
    protected Host host;
    protected MainActivity activity;

    @Before
    public void setUpHost() {
        Host.setDisksAside();
        host = new Host();
    }

    @After
    public void tearDownHost() {
        Host.restoreDisks();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The prompt's text while it shows, else null. */
    protected String prompt() {
        return activity.findViewById(R.id.prompt_text).getVisibility() == View.VISIBLE ? text(R.id.prompt_text) : null;
    }

    protected String playing() {
        return ((UsbVideoApplication) activity.getApplication()).getCurPlayPath();
    }

    protected int listSize() {
        return ((UsbVideoApplication) activity.getApplication()).getTotalPlayList().size();
    }

    protected int position() {
        return ((SeekBar) activity.findViewById(R.id.play_func_progress_bar)).getProgress();
    }

    /** Taps a view of the player after a pause longer than its double-tap guard, and waits a little. */
    protected void click(int id) {
        host.idleFor(600);
        activity.findViewById(id).performClick();
        host.idleFor(400);
    }
}
