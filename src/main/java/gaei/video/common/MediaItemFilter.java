/*
 * Static helpers over lists of media items: one builds a new list holding only the video entries,
 * the other finds an item's position by reference identity.
 */
package gaei.video.common;

import gaei.video.util.Parameter;

import java.util.ArrayList;
import java.util.List;

public class MediaItemFilter {
    // Keeps only video items
    public static List<MediaFolderAndFileItem> filterVideoFile(List<MediaFolderAndFileItem> inlist) {
        List<MediaFolderAndFileItem> outlist = new ArrayList<MediaFolderAndFileItem>();

        int count = inlist.size();
        for (int i = 0; i < count; i++) {
        	if (inlist.get(i).getType() == Parameter.VIDEO) {
        		outlist.add(inlist.get(i));
        	}
        }
        
        return outlist;
    }
    
    // Returns 0 when the item is not in the list
    public static int getMediaItemIndex(List<MediaFolderAndFileItem> inlist,
    		MediaFolderAndFileItem item) {
    	int nIndex = 0;
    	
    	int count = inlist.size();
        for (int i = 0; i < count; i++) {
        	// Compares with ==, so an equal but distinct object counts as absent, and a miss
        	// cannot be told apart from a hit on the first entry.
        	if (item == inlist.get(i)) {
        		nIndex = i;
        		break;
        	}
        }
        
        return nIndex;
    }
}
