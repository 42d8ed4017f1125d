/*
 * Stand-in for the car platform's UsbManager additions (static checkUdiskInsert and
 * checkUdiskMounted), which no registry serves. It plays the USB device: port 1 is the disk
 * mounted at /storage/udisk/, port 2 the one at /storage/udisk2/; a port's disk is inserted and
 * mounted while that folder exists and can be read. Any other port has no disk.
 * android-all has its own UsbManager, so tests load this one through the runner that leaves
 * android.hardware.usb.UsbManager to the application class loader.
 */
package android.hardware.usb;

import java.io.File;

public class UsbManager {

    private static File diskFolder(int id) {
        if (id == 1)
            return new File("/storage/udisk/");
        if (id == 2)
            return new File("/storage/udisk2/");
        return null;
    }

    public static boolean checkUdiskInsert(int id) {
        File folder = diskFolder(id);
        return folder != null && folder.isDirectory();
    }

    public static boolean checkUdiskMounted(int id) {
        return checkUdiskInsert(id) && diskFolder(id).canRead();
    }
}
