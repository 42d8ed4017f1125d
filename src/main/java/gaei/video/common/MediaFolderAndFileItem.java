package gaei.video.common;

import java.util.Objects;

/**
 * One row of the play and folder lists: a folder (Parameter.FOLDER) or a video file
 * (Parameter.VIDEO). Two items are equal when their type, name and path are, so that
 * FileUtils.filterRepeatItem keeps each folder once.
 */
public class MediaFolderAndFileItem {
    private int type;
    private String name;
    private String displayName;
    private String path;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof MediaFolderAndFileItem))
            return false;
        MediaFolderAndFileItem item = (MediaFolderAndFileItem) o;
        return type == item.type && Objects.equals(name, item.name) && Objects.equals(path, item.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name, path);
    }
}
