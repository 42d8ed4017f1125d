/*
 * Stand-in for the vendor's settings store (gaei.thundersoft.backup.SettingBackup), which no
 * registry serves. It keeps what is written for the life of the process and reads it back; a
 * value never written reads as int -1, long 0 and string null.
 */
package gaei.thundersoft.backup;

import java.util.EnumMap;
import java.util.Map;

public class SettingBackup {

    public enum BackupIndex {
        VIDEO_LAST_PLAYFILENAME,
        VIDEO_LAST_PLAYFILESIZE,
        VIDEO_LAST_POSITION,
        VIDEO_ENABLE,
        USB2
    }

    private static final SettingBackup sInstance = new SettingBackup();

    private final Map<BackupIndex, Object> mValues = new EnumMap<BackupIndex, Object>(BackupIndex.class);

    public static SettingBackup getInstance() {
        return sInstance;
    }

    public synchronized String readString(BackupIndex index) {
        return (String) mValues.get(index);
    }

    public synchronized boolean writeString(BackupIndex index, String value) {
        mValues.put(index, value);
        return true;
    }

    public synchronized int readInt(BackupIndex index) {
        Object value = mValues.get(index);
        return value == null ? -1 : (Integer) value;
    }

    public synchronized boolean writeInt(BackupIndex index, int value) {
        mValues.put(index, value);
        return true;
    }

    public synchronized long readLong(BackupIndex index) {
        Object value = mValues.get(index);
        return value == null ? 0 : (Long) value;
    }

    public synchronized boolean writeLong(BackupIndex index, long value) {
        mValues.put(index, value);
        return true;
    }
}
