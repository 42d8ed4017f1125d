/*
 * Answers whether a USB disk is mounted, either by scanning the kernel mount table or by asking
 * UsbManager about a numbered port.
 */
package gaei.video.util;

import android.hardware.usb.UsbManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class UsbDiskUtil
{
    private static final String MOUNTS_FILE = "/proc/mounts";

    /**
     * Private constructor, since the class is used only through static methods.
     */
    private UsbDiskUtil()
    {
    }

    /**
     * Reads /proc/mounts line by line and returns true at the first line containing "/mnt/udisk".
     * Any exception while opening or reading gives false, and the reader is closed in finally.
     */
    public static boolean isUsbDiskMounted()
    {
        boolean blnRet = false;
        
        String udiskPath = "/mnt/udisk";

        BufferedReader br = null;

        try
        {
            br = new BufferedReader(new FileReader(MOUNTS_FILE));

            String strLine;
            while ((strLine = br.readLine()) != null)
            {
                if (strLine.contains(udiskPath))
                {
                    blnRet = true;
                    break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return blnRet;
    }

    /**
     * Maps a mount path to a port id with getUdiskID; an unknown path passes id 0 on.
     */
    public static boolean isUsbDiskMounted(String path)
    {
        return isUsbDiskMounted(getUdiskID(path));
    }
    
    public static boolean isUsbDiskMounted(int id){
        
        // The mounted check runs only after the insert check succeeds, so a disk that is not
        // inserted returns false straight away.
        boolean bInsert = UsbManager.checkUdiskInsert(id);
        if(!bInsert)
            return false;
        return UsbManager.checkUdiskMounted(id);
    }
    // get udisk id from its mount path
    private static int getUdiskID(String path){
        
        // Stays 0 when neither Parameter mount path matches exactly.
        int id = 0;
        if(Parameter.USB1_MOUNT_PATH.equals(path))
            id = Parameter.USB_1_PORT;
        if(Parameter.USB2_MOUNT_PATH.equals(path))
            id = Parameter.USB_2_PORT;
        
        return id;
    }
}
