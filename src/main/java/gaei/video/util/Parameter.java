/*
 * Holds shared constants and two small helpers for the video browser. These cover the Handler
 * message codes the FileUtils tasks send, folder and video item types, timing values, USB port ids
 * with their mount and file paths, and a formatter for playback times. ROOT_FILE_PATH is mutable
 * shared state set by changeRootFilePath.
 */
package gaei.video.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class Parameter
{
    // scan folder start status value
    private static final int SCAN_STATUS_START = 1000;

    // scan floder type
    public static final int SCAN_STATUS_PREVIEW = SCAN_STATUS_START + 1;
    /**
     * Codes 1001 to 1004 are sent as Handler message what values by the FileUtils tasks: PREVIEW
     * before work, UPDATE at each progress notice, FINISHED on completion and STOP on cancel.
     */
    public static final int SCAN_STATUS_UPDATE = SCAN_STATUS_START + 2;
    public static final int SCAN_STATUS_FINISHED = SCAN_STATUS_START + 3;
    public static final int SCAN_STATUS_STOP = SCAN_STATUS_START + 4;
    
    /**
     * Compared with MediaFolderAndFileItem.getType() by the FileUtils comparator, which sorts
     * FOLDER before VIDEO.
     */
    public static final int FOLDER = 0;
    public static final int VIDEO = 1;

    public static final int LOAD_VIDEO_LIST_STATUS_PREPARE = 0;
    public static final int LOAD_VIDEO_LIST_STATUS_LOADING = 1;
    public static final int LOAD_VIDEO_LIST_STATUS_COMPLETE = 2;

    // video list progress dialog
    public static final int SHOW_LOADING_DELAY = 500;
    public static final int HIDE_LOADING_DELAY = 300;

    public static final int DELAY_THREE_SECONDS = 3 * 1000;
    
    public static final int DELAY_DISPOSE_BUTTON_EVENT_INTERVAL = 300;
    private static final int MINS = 60;
    private static final int MILLS = 1000;
    
    public static final int USB_1_PORT = 1;
    public static final int USB_2_PORT = 2;
    
    // notice from system mount status
    public static String UDISK_UNMOUNT_NOTICE = "gaei.video.usdstatus.unmounted";

    /**
     * The mount paths end in a space, and UsbDiskUtil.getUdiskID matches them with equals, so only
     * a string that includes that space maps to a port.
     */
    public static final String USB1_MOUNT_PATH = "/mnt/udisk ";
    public static final String USB1_FILE_PATH = "/storage/udisk/";
    public static final String USB2_MOUNT_PATH = "/mnt/udisk2 ";
    public static final String USB2_FILE_PATH = "/storage/udisk2/";
    
    public static String ROOT_FILE_PATH = "";
    
    public static final int EXIT = -1;
    public static final int CANCEL = 0;
    public static final int OK = 1;

    public static final int HARDKEY_CHANGE_STEP = 1;
    
    public static final String RESTART_PLAY = "autoplay";
    
    /**
     * Any port other than 1 or 2 leaves ROOT_FILE_PATH unchanged, so it stays empty if never set.
     */
    public static void changeRootFilePath(int usb_port){
        if(usb_port == USB_1_PORT)
            ROOT_FILE_PATH = USB1_FILE_PATH;
        else if(usb_port == USB_2_PORT)
            ROOT_FILE_PATH = USB2_FILE_PATH;
    }

    /**
     * Formats a duration as m:ss, or as h:mm:ss from one hour up, dropping the sign and the
     * sub-second part. For example, 65,000 ms gives "1:05", and 3,725,000 ms is 3725 s, giving sec
     * 5, min 2, hours 1 and "1:02:05".
     */
    public static String millisToString(long millis) {

        millis = Math.abs(millis);

        millis /= MILLS;
        int sec = (int) (millis % MINS);
        millis /= MINS;
        int min = (int) (millis % MINS);
        millis /= MINS;
        int hours = (int) millis;

        String time;
        // Locale.US keeps ASCII digits, and the pattern "00" pads minutes and seconds to two
        // digits.
        DecimalFormat format = (DecimalFormat) NumberFormat
                .getInstance(Locale.US);
        format.applyPattern("00");
        // After the last division millis equals hours, so this tests for a duration of at least
        // one hour.
        if (millis > 0) {
            time = hours + ":" + format.format(min)
                    + ":" + format.format(sec);
        } else {
            time = min + ":" + format.format(sec);
        }
        return time;
    }
}
