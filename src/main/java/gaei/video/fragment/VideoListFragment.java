/*
 * Shows either the application's full video list or the results of a text search in one list view,
 * and lets a tap or the F11 key pick a video while the zoom keys move a highlight.
 * setParentContext should run before the view is built or clicked, since it supplies the click
 * listener, the application and the activity that the scan cases cast to FileListActivity. While
 * the application is still loading, mHandler refreshes the list on a timer; a search runs as a
 * background task that fills mSearchItemListArray and reports back through the same handler.
 * mIsShowSearchResultListFlag decides both which list updateAdapter shows and which list a click
 * or F11 hands on, so the shown rows and the list handed on stay the same.
 */
package gaei.video.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gaei.video.R;
import gaei.video.adapter.FolderListAdapter;
import gaei.video.application.UsbVideoApplication;
import gaei.video.common.MediaFolderAndFileItem;
import gaei.video.main.FileListActivity;
import gaei.video.ripple.RippleListView;
import gaei.video.util.FileUtils;
import gaei.video.util.LogUtils;
import gaei.video.util.Parameter;

import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends Fragment implements
        AdapterView.OnItemClickListener, View.OnClickListener, FileListActivity.HardKeyListener {
    // data
    private final static String TAG = "VideoListFragment";
    private static final int UPDATE_VIDEO_LIST_ID = 1;
    private RippleListView mListView = null;
    private FolderListAdapter mVideoListAdapter = null;
    private UsbVideoApplication mApp = null;
    private int mUpdateVideoListInterval = 500;
    private Context mParentContext;
    private ListItemClickListener mListViewClick;
    private RelativeLayout mSearchView;
    private ImageButton mSearchBtn;
    private TextView mSearchNoResultTextView;
    private EditText mSearchText;
    private ImageButton mSearchDelBtn;
    private boolean mIsShowSearchResultListFlag = false;
    private FileUtils.SearchVideoListTask mSearchVideoTask;

    // method
    /** method to show the updated video information */
    public void init(){
        mIsShowSearchResultListFlag = false;
        updateAdapter();
    }
    
    /**
     * The context must implement ListItemClickListener or this cast throws ClassCastException.
     */
    public void setParentContext(Context context){
        mParentContext = context;
        mListViewClick = (ListItemClickListener) context;
        mApp = (UsbVideoApplication)mParentContext.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        LogUtils.d(TAG,"onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LogUtils.d(TAG,"onCreateView");
        View view = inflater.inflate(R.layout.video_root_folder_fragment, container, false);
        mListView = (RippleListView)view.findViewById(R.id.list_view);
        mVideoListAdapter = new FolderListAdapter(getActivity());
        mListView.setAdapter(mVideoListAdapter);
        mListView.setOnItemClickListener(this);
        mSearchView = (RelativeLayout) view.findViewById(R.id.search_view);
        mSearchBtn = (ImageButton)view.findViewById(R.id.search_btn);
        mSearchBtn.setOnClickListener(this);
        mSearchNoResultTextView = (TextView) view.findViewById(R.id.search_result_view);
        mSearchText = (EditText) view.findViewById(R.id.search_text);
        mSearchDelBtn= (ImageButton)view.findViewById(R.id.search_del);
        mSearchDelBtn.setOnClickListener(this);
        // Fallback for when setParentContext has not run before the view is built; the click
        // listener and parent context stay unset in that case.
        if(mApp == null){
            mApp = (UsbVideoApplication)getActivity().getApplication();
        }
        // Starts polling the application's load status every 500 ms. Each tick refreshes the full
        // list and reposts until the status reads complete.
        if(mApp.getLoadVideoFileListStatus() != Parameter.LOAD_VIDEO_LIST_STATUS_COMPLETE) //updating
            mHandler.sendEmptyMessageDelayed(UPDATE_VIDEO_LIST_ID, mUpdateVideoListInterval);
        // A rebuilt view always starts on the full list, even if search results were shown before,
        // and scrolls to the item currently being played.
        mIsShowSearchResultListFlag = false;
        mVideoListAdapter.setShowListData(mApp.getTotalPlayList());
        mListView.setSelection(mApp.getCurrentPlayIndex());
        LogUtils.d(TAG, "current play index ="+ mApp.getCurrentPlayIndex());
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        LogUtils.d(TAG,"onItemClick");
        // The position indexes whichever list the adapter shows, so the same flag picks the list
        // handed on.
        mListViewClick.listViewClickVideoFile(
                mIsShowSearchResultListFlag ? mSearchItemListArray : mApp.getTotalPlayList(), position);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.search_btn){
            searchFunc();
        }else if(v.getId() == R.id.search_del){
            // Clears only the text; the list keeps the last results until the search button is
            // pressed with empty text, which ends search mode.
            mSearchText.setText("");
        }
    }

    @Override
    public void onDestroyView() {
        LogUtils.d(TAG,"onDestroyView");
        super.onDestroyView();
        // With the adapter null, later updateAdapter calls and timer ticks do nothing until
        // onCreateView builds a new adapter.
        if (mVideoListAdapter != null) {
            mVideoListAdapter.clean();
            mVideoListAdapter = null;
        }
    }

    @Override
    public void onDestroy() {
        LogUtils.d(TAG,"onDestroy");
        super.onDestroy();
        // Stops the timer; while loading is incomplete, a pending tick would otherwise keep
        // reposting itself after the fragment is gone.
        mHandler.removeMessages(UPDATE_VIDEO_LIST_ID);
    }

    /**
     * Public and handed to the search task, so it must accept whatever codes that task posts.
     * The SCAN_STATUS codes are never sent from this class.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case UPDATE_VIDEO_LIST_ID:
                    // The next tick is queued before the refresh, and the tick that finds loading
                    // complete still refreshes once, so the finished list is what stays on screen.
                    if (mApp.getLoadVideoFileListStatus() != Parameter.LOAD_VIDEO_LIST_STATUS_COMPLETE) { // not finished, keep updating
                        mHandler.sendEmptyMessageDelayed(UPDATE_VIDEO_LIST_ID, mUpdateVideoListInterval);
                        LogUtils.d(TAG, "video fragmen:delay update video list...");
                    } else
                        mHandler.removeMessages(UPDATE_VIDEO_LIST_ID);
                    if (mVideoListAdapter != null){
                        updateAdapter();
                    }
                    break;
                // These scan cases need setParentContext to have run with a FileListActivity,
                // because they cast the parent context to it.
                case Parameter.SCAN_STATUS_PREVIEW:
                    ((FileListActivity)mParentContext).setShowLoadingView(true, Parameter.SHOW_LOADING_DELAY);
                    break;
                case Parameter.SCAN_STATUS_UPDATE:
                	updateAdapter();
                    break;
                case Parameter.SCAN_STATUS_FINISHED:
                	updateAdapter();	
                	((FileListActivity)mParentContext).setShowLoadingView(false, Parameter.HIDE_LOADING_DELAY);
                    break;
                case Parameter.SCAN_STATUS_STOP:
                	updateAdapter();
                    ((FileListActivity)mParentContext).setShowLoadingView(false, Parameter.HIDE_LOADING_DELAY);
                    break;
            }
        }
    };
    
    /**
     * Message 0 clears the key highlight; each key press removes the pending message and posts a
     * new one, so the highlight goes DELAY_THREE_SECONDS after the last press.
     */
    Handler mUpdateItemBgHandler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg){
            super.handleMessage(msg);
            if(msg.what == 0)
				if(mVideoListAdapter != null) {
					LogUtils.i(TAG,"mVideoListAdapter != null");
					mVideoListAdapter.setBackgroundSelected(false);
				}
        }
    };
    
	/**
	 * Visibility is reset first so an earlier empty result does not keep the list hidden. Example:
	 * a search with no match leaves size 0, so the list is hidden and the no-result text shown,
	 * while the adapter still receives the empty list.
	 */
	private void updateAdapter(){
		if(mVideoListAdapter!=null){
			mListView.setVisibility(View.VISIBLE);
			mSearchNoResultTextView.setVisibility(View.GONE);
			if(mIsShowSearchResultListFlag){
				if(mSearchItemListArray.size()<=0){
					mListView.setVisibility(View.GONE);
					mSearchNoResultTextView.setVisibility(View.VISIBLE);
				}
				mVideoListAdapter.setShowListData(mSearchItemListArray);
			}else {
				mVideoListAdapter.setShowListData(mApp.getTotalPlayList());
			}
		}
	}
	
	/**
	 * The search button acts in three ways: with the box hidden it opens it and focuses the text;
	 * with the box shown and empty text it closes it and returns to the full list; with text it
	 * starts a search.
	 */
	private void searchFunc(){
		if(mSearchView.getVisibility() == View.VISIBLE){
			String searchKey = mSearchText.getText().toString();
			if (searchKey.isEmpty()){
				mSearchView.setVisibility(View.GONE);
				mIsShowSearchResultListFlag = false;
				updateAdapter();
			}else {
				// Each search fills a new list; an earlier search still running is cancelled and
				// keeps to its own list.
				if (mSearchVideoTask != null) {
					mSearchVideoTask.cancel(true);
				}
				mSearchItemListArray = new ArrayList<MediaFolderAndFileItem>();
				mSearchVideoTask = new FileUtils.SearchVideoListTask();
				mSearchVideoTask.setParameter(mHandler, Parameter.ROOT_FILE_PATH, mSearchItemListArray, searchKey);
				mSearchVideoTask.execute(mApp.getTotalPlayList());
				// The flag is set as soon as the search starts, while the result list is still
				// empty. Any updateAdapter call in between shows whatever the task has added so
				// far.
				mIsShowSearchResultListFlag = true;
			}
		}else {
			mSearchView.setVisibility(View.VISIBLE);
			mSearchText.setFocusable(true);
			mSearchText.setFocusableInTouchMode(true);
			mSearchText.requestFocus();
		}
	}
	
    /**
     * Each search replaces this reference instead of clearing the list, so a list already handed
     * to the listener is left as it was when a new search starts.
     */
    private List<MediaFolderAndFileItem> mSearchItemListArray = new ArrayList<MediaFolderAndFileItem>();
	
    /**
     * Returns true for any key code it receives, so the activity treats every forwarded key as
     * handled.
     */
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_ZOOM_IN){
			int position = getScrollMovePosition(false);
			mListView.smoothScrollToPosition(position);
			mVideoListAdapter.setSelectPosition(position);
			mUpdateItemBgHandler.removeMessages(0);
			mUpdateItemBgHandler.sendEmptyMessageDelayed(0, Parameter.DELAY_THREE_SECONDS);
		}
		if(keyCode == KeyEvent.KEYCODE_ZOOM_OUT){
			int position = getScrollMovePosition(true);
			mListView.smoothScrollToPosition(position);
			mVideoListAdapter.setSelectPosition(position);
			mUpdateItemBgHandler.removeMessages(0);
			mUpdateItemBgHandler.sendEmptyMessageDelayed(0, Parameter.DELAY_THREE_SECONDS);
		}
		if(keyCode == KeyEvent.KEYCODE_F11){
			int n = mVideoListAdapter.getSelectPosition();
			int firstpost = mListView.getFirstVisiblePosition();
			int lastpost = mListView.getLastVisiblePosition();
			int position = firstpost;
			// A selection scrolled off screen is not played; the first visible row is selected
			// instead, so a second F11 plays that row if it is still visible.
			if (n>=firstpost && n <= lastpost)
				mListViewClick.listViewClickVideoFile(
						mIsShowSearchResultListFlag ? mSearchItemListArray : mApp.getTotalPlayList(), n);
			else{
				mListView.smoothScrollToPosition(position);
				mVideoListAdapter.setSelectPosition(position);
				mUpdateItemBgHandler.removeMessages(0);
				mUpdateItemBgHandler.sendEmptyMessageDelayed(0, Parameter.DELAY_THREE_SECONDS);
			}
			
		}
		return true;
	}

	/**
	 * bUp true gives the row above the selection and false the row below; a selection outside the
	 * visible range falls back to the first visible row. Example: rows 10 to 17 visible, row 12
	 * selected, bUp false gives 13; with row 3 selected it gives 10.
	 */
	private int getScrollMovePosition(boolean bUp) {
		int n = mVideoListAdapter.getSelectPosition();
		int firstpost = mListView.getFirstVisiblePosition();
		int lastpost = mListView.getLastVisiblePosition();
		int position = firstpost;
		if (n>=firstpost && n <= lastpost)
			if (bUp)
				position = n-1;
			else 
				position = n+1;
		return position;
	}
}
