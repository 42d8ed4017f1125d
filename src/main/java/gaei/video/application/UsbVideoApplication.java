/*
 * Application-wide holder of playback state shared by activities and adapters: the full list of
 * video items, the current play list, the playing index and path, and a load status for the video
 * file list. The list setters copy the caller's list into the held list rather than keep the
 * reference, while the getters hand out the held list itself. reset returns every field to its
 * starting value.
 */
package gaei.video.application;

import android.app.Application;

import gaei.video.common.MediaFolderAndFileItem;
import gaei.video.util.LogUtils;
import gaei.video.util.Parameter;

import java.util.ArrayList;
import java.util.List;

public class UsbVideoApplication extends Application {
	private final static String TAG = "UsbVideoApplication";
	private List<MediaFolderAndFileItem> mTotalPlayList = new ArrayList<MediaFolderAndFileItem>();
	private List<MediaFolderAndFileItem> mCurrentPlayList = new ArrayList<MediaFolderAndFileItem>();
	private int    mCurrentPlayIndex = 0;
	/**
	 * Starts and resets to empty, which matches no non-empty row path.
	 */
	private String mCurrentPlayPathName = "";
	private int mLoadVideoFileListStatus = Parameter.LOAD_VIDEO_LIST_STATUS_PREPARE;
	
	public List<MediaFolderAndFileItem> getCurrentPlayList() {
		return mCurrentPlayList;
	}

	public void setCurrentPlayList(List<MediaFolderAndFileItem> currentPlayList) {
		if (mCurrentPlayList == null)
			mCurrentPlayList = new ArrayList<MediaFolderAndFileItem>();

		// A null argument leaves the current list unchanged and is only logged. The clear happens
		// outside the lock; the copy happens inside a lock held on the caller's list.
		if (currentPlayList != null) {
			mCurrentPlayList.clear();
			synchronized (currentPlayList) {
				mCurrentPlayList.addAll(currentPlayList);
			}
		}else {
			LogUtils.d(TAG, "setCurrentPlayList  LIST=NULL");
		}
	}

	public int getCurrentPlayIndex() {
		return mCurrentPlayIndex;
	}

	public void setCurrentPlayIndex(int mCurrentPlayIndex) {
		this.mCurrentPlayIndex = mCurrentPlayIndex;
	}

	public void setCurPlayPath(String mCurrentPlayPathName) {
		this.mCurrentPlayPathName = mCurrentPlayPathName;
	}

	public String getCurPlayPath(){
		return this.mCurrentPlayPathName;
	}
	
	public void setLoadVideoFileListStatus(int nStatus){
		mLoadVideoFileListStatus = nStatus;
	}
	
	public int getLoadVideoFileListStatus(){
		return mLoadVideoFileListStatus;
	}
	
	public List<MediaFolderAndFileItem> getTotalPlayList() {
		return mTotalPlayList;
	}

	public void setTotalPlayList(List<MediaFolderAndFileItem> mTotalPlayList) {
		if (this.mTotalPlayList == null)
			this.mTotalPlayList = new ArrayList<MediaFolderAndFileItem>();

		if (mTotalPlayList != null) {
			this.mTotalPlayList.clear();
			synchronized (mTotalPlayList) {
				this.mTotalPlayList.addAll(mTotalPlayList);
			}
		}else {
			LogUtils.d(TAG, "setTotalPlayList  mTotalPlayList=NULL");
		}
	}

	public int getTotalVideoListCount(){
		return mTotalPlayList != null ? mTotalPlayList.size() : 0;
	}
	
	/**
	 * Clears the held lists in place, so lists handed out earlier by the getters are seen empty
	 * too.
	 */
	public void reset() {
	    if(this.mTotalPlayList!=null){
	        this.mTotalPlayList.clear();
	    }
	    if(this.mCurrentPlayList!=null){
            this.mCurrentPlayList.clear();
        }
	    mCurrentPlayIndex = 0;
	    mCurrentPlayPathName = "";
	    mLoadVideoFileListStatus = Parameter.LOAD_VIDEO_LIST_STATUS_PREPARE;
	}
}
