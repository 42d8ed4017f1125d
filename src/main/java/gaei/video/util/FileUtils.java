/*
 * Finds and lists video files for a folder browser. A file counts as video when its upper-cased
 * extension is a key of mMediaTypeMap, and lists are ordered by a shared comparator that puts
 * folders before videos and then groups names by their first character. Three AsyncTasks fill a
 * caller-owned list off the UI thread: ScanVideoFileTask walks the file system,
 * SearchVideoListTask copies matching items from an existing list, and FilterVideoListTask turns
 * an existing list into one level of folders and videos. Each task must get setParameter before
 * execute, reports its phases to the given Handler with the Parameter.SCAN_STATUS_* codes, and
 * publishes progress every NOTICE_COUNT new items.
 */
package gaei.video.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import gaei.video.common.MediaFolderAndFileItem;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FileUtils {
	
	public static String TAG = "FileUtils";
	
    /**
     * Keys are upper-case extensions without the dot. Only the keys are read here, through
     * containsKey in checkVideoFile, so the value 1 carries no meaning in this file. The map is
     * public and mutable, so adding a key at run time makes that extension count as video.
     */
    public static HashMap<String, Integer> mMediaTypeMap;
    /**
     * A task publishes progress once the list has grown by at least this many items since its last
     * notice; the two list-based tasks also re-sort at that point. When items are added one at a
     * time, this happens at sizes 100, 200 and so on.
     */
    private static final int NOTICE_COUNT = 100;
	
	static{
		mMediaTypeMap = new HashMap<String, Integer>();
		mMediaTypeMap.put("MPEG",      1);
		mMediaTypeMap.put("MP4",       1);
		mMediaTypeMap.put("MOV",       1);
		mMediaTypeMap.put("M4V",       1);
		mMediaTypeMap.put("3GP",       1);
		mMediaTypeMap.put("3GPP",      1);
		mMediaTypeMap.put("3G2",       1);
		mMediaTypeMap.put("3GPP2",     1);
		mMediaTypeMap.put("WEBM",      1);
		mMediaTypeMap.put("TS",        1);
		mMediaTypeMap.put("AVI",       1);
		mMediaTypeMap.put("DIVX",      1);
		mMediaTypeMap.put("ADTS",      1);
		mMediaTypeMap.put("FLV",       1);
		mMediaTypeMap.put("F4V",       1);
		mMediaTypeMap.put("MKV",       1);
		mMediaTypeMap.put("MPG",       1);
		mMediaTypeMap.put("VOB",       1);
	}
	
    // folders first, then by first character class (Chinese, letters, digits, others)
    private static Comparator mComparator = new Comparator<MediaFolderAndFileItem>() {
        @Override
        public int compare(MediaFolderAndFileItem lhs, MediaFolderAndFileItem rhs) {
            int retValue = 1;
            // A folder sorts before a video whatever the names. Any other pairing, including two
            // items of the same type, falls through to the name comparison.
            if ((lhs.getType() == Parameter.FOLDER)
                    && (rhs.getType() == Parameter.VIDEO)) {
                retValue = -1;
            } else if ((lhs.getType() == Parameter.VIDEO)
                    && (rhs.getType() == Parameter.FOLDER)) {
                retValue = 1;
            } else {
                // Folders are compared by name and videos by display name. The chosen name must be
                // non-empty, since charAt(0) and substring(0, 1) throw on an empty string.
                String lhsName = lhs.getType() == Parameter.FOLDER ? lhs
                        .getName() : lhs.getDisplayName();
                String rhsName = rhs.getType() == Parameter.FOLDER ? rhs
                        .getName() : rhs.getDisplayName();
                char[] chars = new char[] { lhsName.toLowerCase().charAt(0),
                        rhsName.toLowerCase().charAt(0) };
                String[] firstLetter = new String[] { lhsName.substring(0, 1),
                        rhsName.substring(0, 1) };
                int[] sort = new int[] { 1, 1 };

                // Each name gets a class from its first character: 1 for a character in the range
                // U+4E00 to U+9FBB, 2 for a-z after lower-casing, 3 for a digit 1-9, and 4 for
                // anything else.
                for (int i = 0; i < 2; i++) {
                    if (firstLetter[i].matches("[\\u4e00-\\u9fbb]+"))
                        sort[i] = 1;
                    else if (chars[i] >= 'a' && chars[i] <= 'z')
                        sort[i] = 2;
                    else if (chars[i] >= '1' && chars[i] <= '9')
                        sort[i] = 3;
                    else
                        sort[i] = 4;
                }

                // Two class-1 names are compared with a Chinese-locale Collator, and two names of
                // the same other class are compared case-insensitively. Otherwise sort[1] -
                // sort[0] decides, so the larger class number sorts first; a class-1 lhs against a
                // class-2 rhs gives 2 - 1 = 1, placing the rhs first.
                if (sort[0] == 1 && sort[1] == 1)
                    retValue = Collator.getInstance(Locale.CHINESE).compare(lhsName, rhsName);
                else if(sort[0] == sort[1])
                    retValue = lhsName.compareToIgnoreCase(rhsName);
                else
                    retValue = sort[1] - sort[0];
            }
            
            
            return retValue;
        }
        
    };
    
    /**
     * Removes repeated items in place, keeps the first occurrence of each in the original order,
     * and returns the new size. Repeats are judged with List.contains, so by
     * MediaFolderAndFileItem.equals. Each check scans the kept items, so the cost grows with the
     * square of the list length. All the work runs under the list's monitor, the same lock the
     * tasks take when they add to or sort the list.
     */
    public static int filterRepeatItem(List<MediaFolderAndFileItem> outlist){
        List<MediaFolderAndFileItem> tmpArray = new ArrayList<MediaFolderAndFileItem>();
        synchronized(outlist)
        {
        	
        	int count = outlist.size();            
            MediaFolderAndFileItem item = null;            
            for(int i=0; i<count; i++){
            	item = outlist.get(i);
                if(!(tmpArray.contains(item)))
                    tmpArray.add(item);            
            }
            // The list is cleared and refilled rather than replaced, so anyone holding a reference
            // to it sees the filtered contents.
            outlist.clear();
            outlist.addAll(tmpArray);
        }
        
        return tmpArray.size();
        
    }
    
    /**
     * sort file item in list
     */
    public static int sortMediaItem(List<MediaFolderAndFileItem> list)
    {
        // A null or empty list returns 0 without sorting. Otherwise the list is sorted in place
        // with mComparator and its size is returned. The tasks call this inside synchronized on
        // the list.
        int count = 0;
        if (list != null && list.size() > 0) {
            Collections.sort(list, mComparator);
            count = list.size();
        }
        return count;
    }
    
    
    private static int getShowVideoFileCount(File[] files)
    {
        int count = 0;
        for(File f : files)
        {
            if(f.isDirectory() || checkVideoFile(f))
            {
                if(f.getName().charAt(0) != '.')
                    count++;
            }
                
        }
        
        return count;
    }
    
    
    public static boolean checkVideoFile(File file){
        // The extension is the text after the last '.' in the whole path, upper-cased with
        // Locale.US, so "clip.Mp4" gives "MP4" and matches. With no dot, or a dot only at index 0,
        // the result is false. A dot only in a folder name yields "B/CLIP" for "/a.b/clip", which
        // matches no key.
        int nIndex = file.getPath().lastIndexOf(".");
        if(nIndex > 0){
        	String fileExtend = file.getPath().substring(nIndex+1).toUpperCase(Locale.US);
        	
        	if(mMediaTypeMap.containsKey(fileExtend))
        		return true;
        }
        
        return false;
	}
    
    
    /**
     * Matches the key case-sensitively anywhere in the file's full name, extension included, so
     * key "mp4" matches every "x.mp4".
     */
    private static boolean checkNameContentKey(File f,String key){
        String name = f.getName();
        return name.contains(key);
    }
    
	/**
	 * Returns the text between the last '/' (or the start) and the last '.', so "dir/clip.mp4"
	 * and "clip.mp4" give "clip". An empty path gives null. A path with no dot after the last '/'
	 * gives an empty string.
	 */
	private static String getFileName(String path){
		String nsRet = null;
		if (!path.isEmpty()) {
			nsRet = "";
			int nIndex = path.lastIndexOf("/");
			int nEndIndex = path.lastIndexOf(".");
			// Requiring the dot to come after the last '/' keeps a dot in a folder name from
			// ending the name: "a.b/clip" gives an empty string.
			if (nEndIndex > nIndex) {
				nsRet = path.substring(nIndex + 1, nEndIndex);
			}
		}
		return nsRet;

	}
	
	/**
	 * Unlike the File overload, this searches only the base name from getFileName,
	 * case-sensitively. For "sub/holiday.mp4" the key "day" matches but "mp4" does not. An empty
	 * path, an empty key, or a name with no extension gives false.
	 */
	private static boolean checkNameContentKey(String path,String key){
		boolean blnRet = false;
		if (!path.isEmpty() && !key.isEmpty()) {
			String fileName = FileUtils.getFileName(path);
			if (!fileName.isEmpty()) {
				blnRet = fileName.contains(key);
			}
		}
		return blnRet;
	}
    
    /**
     * search video list task
     */
    public static class SearchVideoListTask
        extends AsyncTask<List<MediaFolderAndFileItem>, Integer, Integer>{
        /**
         * Receiver of the SCAN_STATUS_* messages; when it is null, no messages are sent.
         */
        private Handler mHandler;
        private String mPath = "";
        /**
         * Caller-owned output list. The task adds copies to it and sorts it only while holding its
         * monitor.
         */
        private List<MediaFolderAndFileItem> mList; 
        private boolean isExitScanTask = false;        
        /**
         * List size at the last progress notice.
         */
        private int mNoticeCount = 0;
        /**
         * An empty key means every item under the path is copied.
         */
        private String mKey = "";
        /**
         * Must be called before execute, since doInBackground reads these fields. It also resets
         * the progress counter.
         */
        public void setParameter(Handler handler, String path, List<MediaFolderAndFileItem> outlist,String key){            
            mHandler = handler;            
            mPath = path;
            mList = outlist;
            mNoticeCount = 0;
            mKey = key;
        }
        
        /**
         * Runs on the UI thread before doInBackground and announces the start with
         * SCAN_STATUS_PREVIEW.
         */
        @Override
        protected void onPreExecute() { 
            super.onPreExecute();
            if(mHandler != null)
                mHandler.sendEmptyMessage(Parameter.SCAN_STATUS_PREVIEW);            
        }

        /**
         * After a cancel, AsyncTask calls this instead of onPostExecute, so the Handler gets
         * SCAN_STATUS_STOP rather than FINISHED.
         */
        @Override
        protected void onCancelled() { 
            super.onCancelled();
            isExitScanTask = true;
            if(mHandler != null)
                mHandler.sendEmptyMessage(Parameter.SCAN_STATUS_STOP);
        }

        /**
         * Each publishProgress call becomes one SCAN_STATUS_UPDATE; the count passed along is not
         * forwarded.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if(mHandler != null)
                mHandler.sendEmptyMessage(Parameter.SCAN_STATUS_UPDATE);
        }

        /**
         * Runs after an uncancelled run, including the -1 parameter-error result, since the result
         * value is not forwarded to the Handler.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if(mHandler != null)
                mHandler.sendEmptyMessage(Parameter.SCAN_STATUS_FINISHED);
        }        

        /**
         * Copies into mList each item of params[0] whose path lies under mPath and whose base name
         * holds mKey. It then sorts mList and returns its size, or -1 when mPath is empty or
         * either list is null.
         */
        @Override
        protected Integer doInBackground(List<MediaFolderAndFileItem>... params) {
            int retValue = -1;
            
            if(!mPath.isEmpty() && params[0] != null && mList != null){
                
                String mParentPath = mPath;
                // A trailing '/' is added so the parent match stops at a folder boundary:
                // "/storage/udisk" becomes "/storage/udisk/", which is not contained in
                // "/storage/udisk2/a.mp4".
                if(!(mParentPath.substring(mParentPath.length()-1).equals("/")))
                    mParentPath += "/";
                
                int count = params[0].size();
                MediaFolderAndFileItem item = null;
                MediaFolderAndFileItem tmp = null;
                // isCancelled() is checked before each item, so a cancel ends the copy early; the
                // list still gets its final sort below.
                for(int i=0; i<count && !isCancelled(); i++){
                    item = params[0].get(i);
                    if(item.getPath().contains(mParentPath)){
                        // The path relative to the parent, for example "movies/a.mp4" for
                        // "/storage/udisk/movies/a.mp4". An item whose path is the parent itself
                        // gives an empty string and is skipped.
                        String path = item.getPath().substring(mParentPath.length());
                        if(!path.isEmpty()){
                        	// The key is tested against the base name only, so key "movies" does
                        	// not select "movies/a.mp4".
                        	if(mKey.isEmpty() || FileUtils.checkNameContentKey(path,mKey))
                        	{
                        		// A new item is built rather than adding the source object, so the
                        		// two lists hold separate objects.
                        		tmp = new MediaFolderAndFileItem();
                                tmp.setType(item.getType());
                                tmp.setName(item.getName());
                                tmp.setDisplayName(item.getDisplayName());
                                tmp.setPath(item.getPath());
                                synchronized (mList) {
                                    mList.add(tmp);
                                }
                        	}
                            
                            // The size is read even when nothing was added, but a notice fires
                            // only once the list has grown NOTICE_COUNT past the last notice.
                            int itemCount = mList.size();
                            
                            // Sorting before publishProgress means the list is already ordered
                            // when SCAN_STATUS_UPDATE is sent.
                            if(itemCount - mNoticeCount >= NOTICE_COUNT){
                                synchronized (mList) {
                                    Collections.sort(mList, mComparator);
                                }
                                publishProgress(itemCount);
                                mNoticeCount = itemCount;
                            }
                        }
                    }
                }
                
                // Final sort under the lock; the list size it returns becomes the task's result.
                synchronized (mList) {
                    retValue = FileUtils.sortMediaItem(mList);
                }
            }
            else{
                Log.d(TAG, "FilterVideoListTask:param error");
            }
            return retValue;
        }
        
        
        
    }
    
    
    
    
    
    
    /**
    * Filter video list task
    */
    public static class FilterVideoListTask
        extends AsyncTask<List<MediaFolderAndFileItem>, Integer, Integer>{
        private Handler mHandler = null;
        private String mPath = "";
        private List<MediaFolderAndFileItem> mList = null; 
        private boolean isExitScanTask = false;        
        private int mNoticeCount = 0;
        /**
         * When true, items in subfolders collapse into a FOLDER entry for their first path
         * segment. When false, every item becomes a VIDEO entry named by its relative path.
         */
        private boolean isContainFolder = true;
        /**
         * Must be called before execute; the three-argument overload below sets isContainFolder to
         * true.
         */
        public void setParameter(Handler handler, String path, List<MediaFolderAndFileItem> outlist, boolean bContainFolder){            
            mHandler = handler;            
            mPath = path;
            mList = outlist;
            isContainFolder = bContainFolder;
            mNoticeCount = 0;
        }
        
        public void setParameter(Handler handler, String path, List<MediaFolderAndFileItem> outlist){            
            mHandler = handler;            
            mPath = path;
            mList = outlist;
            isContainFolder = true;
            mNoticeCount = 0;
        }
        @Override
        protected void onPreExecute() { 
            super.onPreExecute();
            if(mHandler != null)
                mHandler.sendEmptyMessage(Parameter.SCAN_STATUS_PREVIEW);            
        }

        @Override
        protected void onCancelled() { 
            super.onCancelled();
            isExitScanTask = true;
            if(mHandler != null)
                mHandler.sendEmptyMessage(Parameter.SCAN_STATUS_STOP);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if(mHandler != null)
                mHandler.sendEmptyMessage(Parameter.SCAN_STATUS_UPDATE);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if(mHandler != null)
                mHandler.sendEmptyMessage(Parameter.SCAN_STATUS_FINISHED);
        }        

        /**
         * Turns each item of params[0] under mPath into an entry one level below it and adds it to
         * mList. It then sorts mList and returns its size, or -1 for an empty mPath or a null
         * list.
         */
        @Override
        protected Integer doInBackground(List<MediaFolderAndFileItem>... params) {
            int retValue = -1;
            
            if(!mPath.isEmpty() && params[0] != null && mList != null){
                
                String mParentPath = mPath;
                if(!(mParentPath.substring(mParentPath.length()-1).equals("/")))
                    mParentPath += "/";
                
                int count = params[0].size();
                MediaFolderAndFileItem item = null;
                MediaFolderAndFileItem tmpItem = null;
                for(int i=0; i<count && !isCancelled(); i++){
                    item = params[0].get(i);
                    if(item.getPath().contains(mParentPath)){
                        String path = item.getPath().substring(mParentPath.length());
                        if(!path.isEmpty()){
                            tmpItem = new MediaFolderAndFileItem();
                            // A '/' in the relative path means the item sits in a subfolder. With
                            // parent "/storage/udisk/", "a.mp4" has index -1 and becomes VIDEO
                            // "a.mp4", while "movies/b.mp4" has index 6 and becomes FOLDER
                            // "movies" with path "/storage/udisk/movies".
                            int index = path.indexOf('/');
                            if(index == -1 || !isContainFolder){
                                // The type is VIDEO whatever the source item's type. When
                                // isContainFolder is false, the name keeps any subfolder part.
                                tmpItem.setType(Parameter.VIDEO);                               
                                tmpItem.setName(path);
                                tmpItem.setDisplayName(item.getDisplayName());
                                tmpItem.setPath(mParentPath+path);
                            }
                            else{
                                // A FOLDER entry is added for every item in that subfolder, so
                                // three videos in "movies" yield three "movies" entries. No
                                // display name is set, and the comparator reads getName for
                                // folders.
                                tmpItem.setType(Parameter.FOLDER);
                                String p = path.substring(0, index);
                                tmpItem.setName(p);
                                tmpItem.setPath(mParentPath+p);
                            }
                            
                            synchronized (mList) {
                                mList.add(tmpItem);
                            }
                            int itemCount = mList.size();
                            
                            // Same notice rule as the search task: sort under the lock, then
                            // publish, once the list has grown NOTICE_COUNT since the last notice.
                            if(itemCount - mNoticeCount >= NOTICE_COUNT){
                                synchronized (mList) {
                                    FileUtils.sortMediaItem(mList);
                                }
                                publishProgress(itemCount);
                                mNoticeCount = itemCount;
                            }
                        }
                    }
                }
                
                synchronized (mList) {
                    retValue = FileUtils.sortMediaItem(mList);
                }
            }
            else{
                Log.d(TAG, "FilterVideoListTask:param error");
            }
            return retValue;
        }
    	
    }
    
    
    

    /**
     * scan video file task
     */
    public static class ScanVideoFileTask
        extends AsyncTask<Void, Integer, Integer>{
    
        private Handler mHandler = null;
        private String mPath = "";
        private List<MediaFolderAndFileItem> mList = null; 
        private boolean isExitScanTask = false;        
        private int mNoticeCount = 0;
        /**
         * Empty means no name filter. The File overload of checkNameContentKey is used, so the key
         * is looked for in the full file name.
         */
        private String mSearchKey = "";
        
        /**
         * Resets mSearchKey to empty, so calling this after the four-argument overload drops any
         * earlier key.
         */
        public void setParameter(Handler handler, String path, List<MediaFolderAndFileItem> outlist){            
            mHandler = handler;            
            mPath = path;
            mList = outlist;
            mSearchKey = "";
            mNoticeCount = 0;
        }
        
        public void setParameter(Handler handler, String path, List<MediaFolderAndFileItem> outlist, String searchKey){
            mHandler = handler;            
            mPath = path;
            mList = outlist;
            mSearchKey = searchKey;
            mNoticeCount = 0;
        }
        @Override
        protected void onPreExecute() { 
            super.onPreExecute();
            if(mHandler != null)
                mHandler.sendEmptyMessage(Parameter.SCAN_STATUS_PREVIEW);            
        }

        @Override
        protected void onCancelled() { 
            super.onCancelled();
            isExitScanTask = true;
            if(mHandler != null)
                mHandler.sendEmptyMessage(Parameter.SCAN_STATUS_STOP);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if(mHandler != null)
                mHandler.sendEmptyMessage(Parameter.SCAN_STATUS_UPDATE);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if(mHandler != null)
                mHandler.sendEmptyMessage(Parameter.SCAN_STATUS_FINISHED);
        }        

        /**
         * The result is -1 for an empty path or null list, -2 when the path does not exist, 0 when
         * it is not a directory, and otherwise the output list size.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            return scanVideoFile(mPath, mList);
        }

        /**
         * Depth-first walk of the directory tree that adds one VIDEO item per matching file.
         * mNoticeCount is an instance field, so progress is counted across all recursion levels
         * rather than per folder.
         */
        private int scanVideoFile(String path, List<MediaFolderAndFileItem> outList){
            int nRet = -1;
            if(path.isEmpty()){
                LogUtils.d(TAG, "scan folder:"+path+":error:path is null");
                return nRet;
            }
                
            if(outList == null){
                LogUtils.d(TAG, "scan folder:"+path+":error:outList is null");
                return nRet;
            }
                
            MediaFolderAndFileItem item = null;
            File rootPath = new File(path);
            nRet = -2;
            if(!(rootPath.exists()))
                return nRet;
            nRet = 0;
            if(!rootPath.isDirectory())
                return 0;
            // listFiles() returns null for an unreadable folder or an I/O error. That case and an
            // empty folder both fall through to return the current list size.
            File[] files = rootPath.listFiles();
            if(files != null && files.length > 0){
                for(File f : files){
                    // On cancel the walk stops and returns the size so far; each enclosing
                    // recursive call sees isCancelled() at its next entry and stops as well.
                    if(isCancelled())
                        return outList.size();
                    if(f.isDirectory()){
                        // A subfolder is entered only when it is readable and its name does not
                        // start with '.'. The count the recursive call returns is ignored, because
                        // the shared list already holds its items.
                        if(f.canRead()){
                            String name = f.getName();
                            if(name.charAt(0) != '.'){
                                scanVideoFile(f.getPath(), outList);
                            }
                        }
                        
                    }
                    else{
                        if(checkVideoFile(f)){
                        	// skip files whose name does not contain the search key
                        	if(!(mSearchKey.isEmpty())){
                        		if(!(FileUtils.checkNameContentKey(f,mSearchKey)))
                        			continue;
                        	}
                        	
                            // Items get a name and path only, with no display name, and this task
                            // does not sort the list.
                            item = new MediaFolderAndFileItem();
                            item.setName(f.getName());
                            item.setPath(f.getPath());
                            item.setType(Parameter.VIDEO);
                            outList.add(item);
                            int itemCount = outList.size();
                            if(itemCount - mNoticeCount >= NOTICE_COUNT){
                                publishProgress(itemCount);
                                mNoticeCount = itemCount;
                            }                                
                        }
                    }
                    
                }
            }
            return outList.size();
        }
        
    }
    
}
