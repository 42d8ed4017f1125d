/*
 * Shows the top-level list under Parameter.ROOT_FILE_PATH, searches it by name, and passes chosen
 * videos or folders to the hosting activity through ListItemClickListener. setParentContext should
 * run first: it sets the listener, the parent context that mHandler casts to FileListActivity, and
 * the application. onCreateView builds the list and starts a FileUtils.FilterVideoListTask whose
 * messages reach mHandler. mHandler calls updateAdapter, which shows the folder list or the search
 * results according to mIsShowSearchResultListFlag. Hard keys move a highlight that
 * mUpdateItemBgHandler clears after a delay, and mCurrentShowFolderIndex keeps the scroll row to
 * restore.
 */
package gaei.video.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import gaei.video.common.MediaItemFilter;
import gaei.video.main.FileListActivity;
import gaei.video.ripple.RippleListView;
import gaei.video.util.FileUtils;
import gaei.video.util.LogUtils;
import gaei.video.util.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示文件夹的界面
 */
@SuppressWarnings("deprecation")
public class RootFolderFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, FileListActivity.HardKeyListener {
	private static final String TAG = "RootFolderFragemnt";
	private UsbVideoApplication mApp;
	private RippleListView mListView;
	private FolderListAdapter mFolderListAdapter;
	private Context mParentContext;
	private EditText mSearchText;
	private ImageButton mSearchBtn, mSearchDelBtn;
	private TextView mSearchNoResultTextView;
	// 遍历文件夹，扫视频文件的异步任务
	private FileUtils.FilterVideoListTask mScanFolderTask;
	// 根据路径名实时搜索功能的异步任务
	private FileUtils.SearchVideoListTask mSearchVideoTask; 
	private boolean mIsScanFinishVideoListFlag = false, // 是否扫描完成成视频列表标志位
			mIsShowSearchResultListFlag = false; 
	private RelativeLayout mSearchView;
	// 回调接口，用listview实现相关操作
	private ListItemClickListener mListViewClick;
	/**
	 * First visible row when an item was last opened from the folder list. It is -1 until then,
	 * and updateAdapter treats anything not above 0 as row 0.
	 */
	private int mCurrentShowFolderIndex = -1; 
	
	public RootFolderFragment() {

	}

	/**
	 * 设置上文，为调用回调接口准备
	 * @param parent
	 */
	public void setParentContext(Context parent) {
		// The parent must implement ListItemClickListener or this cast throws ClassCastException.
		// onItemClick calls this listener without a null check, so this must run before any click.
		mListViewClick = (ListItemClickListener) parent;
		mParentContext = parent;
		mApp = (UsbVideoApplication) mParentContext.getApplicationContext();
	}

	/**
	 * 初始化界面
	 */
	public void init() {
		// Before onCreateView, and after onDestroyView, the adapter is null and updateAdapter does
		// nothing.
		mIsShowSearchResultListFlag = false;
		updateAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.video_root_folder_fragment,
				container, false);
		mListView = (RippleListView) view.findViewById(R.id.list_view);

		mFolderListAdapter = new FolderListAdapter(getActivity());
		mListView.setAdapter(mFolderListAdapter);
		mListView.setOnItemClickListener(this);
		mSearchView = (RelativeLayout) view.findViewById(R.id.search_view);
		mSearchBtn = (ImageButton) view.findViewById(R.id.search_btn);
		mSearchBtn.setOnClickListener(this);
		mSearchNoResultTextView = (TextView)view.findViewById(R.id.search_result_view);

		mSearchText = (EditText) view.findViewById(R.id.search_text);
		mSearchDelBtn = (ImageButton) view.findViewById(R.id.search_del);
		mSearchDelBtn.setOnClickListener(this);
		mIsShowSearchResultListFlag = false;
		// Each time the view is created, a fresh scan of the root path starts.
		startLoadingData();
		return view;
	}

	@Override
	public void onDestroyView() {
		LogUtils.d(TAG, "onDestroyView");
		super.onDestroyView();
		// Stops a scan that is still running; the adapter is then cleaned and nulled, so later
		// messages leave the list alone.
		if (mScanFolderTask != null) {
			mScanFolderTask.cancel(true);
			mScanFolderTask = null;
		}
		if (mFolderListAdapter != null) {
			mFolderListAdapter.clean();
			mFolderListAdapter = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		onItemClick(position);
	}
	
	private void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		
		mFolderListAdapter.resetSelectPosition();
		if (mIsShowSearchResultListFlag) {
			MediaFolderAndFileItem item = mSearchItemListArray.get(position);
			mListViewClick.listViewClickVideoFile(mSearchItemListArray, MediaItemFilter.getMediaItemIndex(mSearchItemListArray, item));
		} else {
			// Saved before the item is passed on, so updateAdapter can scroll back to this row
			// when the folder list is shown again.
			mCurrentShowFolderIndex = mListView.getFirstVisiblePosition();
			MediaFolderAndFileItem item = mFolderRootNodeListArray.get(position);
			if (item.getType() == Parameter.VIDEO) {
				// Only the video entries go to the listener, with the index looked up again in
				// that filtered list, because folders listed before the clicked video shift its
				// position.
				List<MediaFolderAndFileItem> listArray = MediaItemFilter.filterVideoFile(mFolderRootNodeListArray);
				mListViewClick.listViewClickVideoFile(listArray, MediaItemFilter.getMediaItemIndex(listArray, item));
			} else {
				// Folders are not opened here; the activity receives the item and decides what to
				// show.
				mListViewClick.listViewClickFolder(mFolderRootNodeListArray.get(position));
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.search_btn) {
			searchFunc();
		} else if (v.getId() == R.id.search_del) {
			mSearchText.setText("");
		}
	}

	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Each move removes and re-posts message 0, so the highlight is cleared only after
		// DELAY_THREE_SECONDS pass with no further key.
		if (keyCode == KeyEvent.KEYCODE_ZOOM_IN) {// 选中下一项
			int n = getScrollMovePosition(false);
			mListView.smoothScrollToPosition(n);
			mFolderListAdapter.setSelectPosition(n);
			mUpdateItemBgHandler.removeMessages(0);
			mUpdateItemBgHandler.sendEmptyMessageDelayed(0, Parameter.DELAY_THREE_SECONDS);
		}
		if (keyCode == KeyEvent.KEYCODE_ZOOM_OUT) {// 选中上一项
			int n = getScrollMovePosition(true);
			mListView.smoothScrollToPosition(n);
			mFolderListAdapter.setSelectPosition(n);
			mUpdateItemBgHandler.removeMessages(0);
			mUpdateItemBgHandler.sendEmptyMessageDelayed(0, Parameter.DELAY_THREE_SECONDS);
		}

		// Confirms the highlighted item only when it is visible; otherwise the highlight moves to
		// the first visible row and nothing opens.
		if (keyCode == KeyEvent.KEYCODE_F11) {// 确认选中项
			int n = mFolderListAdapter.getSelectPosition();
			int firstpost = mListView.getFirstVisiblePosition();
			int lastpost = mListView.getLastVisiblePosition();
			if (n >= firstpost && n <= lastpost) {
				onItemClick(n);
			} else {
				mListView.smoothScrollToPosition(firstpost);
				mFolderListAdapter.setSelectPosition(firstpost);
				mUpdateItemBgHandler.removeMessages(0);
				mUpdateItemBgHandler.sendEmptyMessageDelayed(0, Parameter.DELAY_THREE_SECONDS);
			}
		}
		// Returns true for every key code, handled or not.
		return true;
	}
	
	/**
	 * Steps one row up or down from a selection that lies within the visible rows, or restarts at
	 * the first visible row. With rows 0 to 6 visible, selection 2 gives 3 down and 1 up,
	 * selection 10 gives 0, and going up from 0 gives -1, which onItemClick ignores.
	 */
	private int getScrollMovePosition(boolean bUp) {
		int n = mFolderListAdapter.getSelectPosition();
		int firstpost = mListView.getFirstVisiblePosition();
		int lastpost = mListView.getLastVisiblePosition();
		if (n >= firstpost && n <= lastpost) {
			if (bUp) {
				n--;
			} else {
				n++;
			}
		} else {
			n = firstpost;
		}
		return n;
	}
	
	Handler mUpdateItemBgHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0 && mFolderListAdapter != null) {
				mFolderListAdapter.setBackgroundSelected(false);
			}
		}
	};
	/**
	 * 进行搜索
	 */
	private void searchFunc() {
		// The first press opens and focuses the search bar. A later press with empty text closes
		// it and returns to the folder list, and a press with text starts a search.
		if (mSearchView.getVisibility() == View.VISIBLE) {
			String searchKey = mSearchText.getText().toString();
			if (searchKey.isEmpty()) {
				mSearchView.setVisibility(View.GONE);
				mIsShowSearchResultListFlag = false; // 实时按名字搜索任务又退回按文件夹搜索任务
				updateAdapter();
			} else {
				// Each search fills a new list; an earlier search still running is cancelled and
				// keeps to its own list.
				if (mSearchVideoTask != null) {
					mSearchVideoTask.cancel(true);
				}
				mSearchItemListArray = new ArrayList<MediaFolderAndFileItem>();
				mSearchVideoTask = new FileUtils.SearchVideoListTask();
				// The search always covers Parameter.ROOT_FILE_PATH and reports to the same
				// mHandler as the folder scan.
				mSearchVideoTask.setParameter(mHandler, Parameter.ROOT_FILE_PATH,
						mSearchItemListArray, searchKey);
				// Falls back to the activity's application when setParentContext has not run yet.
				if (mApp == null) {
					mApp = (UsbVideoApplication) getActivity().getApplication();
				}
				mSearchVideoTask.execute(mApp.getTotalPlayList());
				mIsShowSearchResultListFlag = true; // 开启按名字搜索任务
			}
		} else {
			mSearchView.setVisibility(View.VISIBLE);
			mSearchText.setFocusable(true);
			mSearchText.setFocusableInTouchMode(true);
			mSearchText.requestFocus();
		}
	}

	/**
	 * 刷新界面
	 */
	private void updateAdapter() {
		if (mFolderListAdapter != null) {
			mListView.setVisibility(View.VISIBLE);
			mSearchNoResultTextView.setVisibility(View.GONE);
			if (mIsShowSearchResultListFlag) {
				// An empty result hides the list and shows the no-result text, which also appears
				// while a new search has found nothing yet.
				if (mSearchItemListArray.size() <= 0) {
					mListView.setVisibility(View.GONE);
					mSearchNoResultTextView.setVisibility(View.VISIBLE);
				}
				mFolderListAdapter.setShowListData(mSearchItemListArray);
			} else {
				// The root list goes through FileUtils.filterRepeatItem on every refresh, as the
				// scan may have added items since the last one.
				FileUtils.filterRepeatItem(mFolderRootNodeListArray);
				mFolderListAdapter.setShowListData(mFolderRootNodeListArray);
				// Uses mCurrentShowFolderIndex when it is above 0, else row 0: -1 or 0 give row 0,
				// and 4 gives row 4.
				int index = 0;
				if (mCurrentShowFolderIndex > 0) { index = mCurrentShowFolderIndex;}
				if ( index >= 0) {
					mListView.setSelection(index);
				}
			}
			
		}
	}

	private List<MediaFolderAndFileItem> mFolderRootNodeListArray = new ArrayList<MediaFolderAndFileItem>();
	private List<MediaFolderAndFileItem> mSearchItemListArray = new ArrayList<MediaFolderAndFileItem>();

	/**
	 * 开始加载视频
	 */
	private void startLoadingData() {
		
		if (mApp == null) {
			mApp = (UsbVideoApplication) getActivity().getApplication();
		}
		// The same list object is cleared and refilled by the new task rather than replaced.
		mFolderRootNodeListArray.clear(); // 设置好相关参数
		mScanFolderTask = new FileUtils.FilterVideoListTask(); // 扫描文件夹，找视频文件的异步任务
		// The task scans under Parameter.ROOT_FILE_PATH over the application's total play list,
		// fills mFolderRootNodeListArray and reports progress to mHandler.
		mScanFolderTask.setParameter(mHandler, Parameter.ROOT_FILE_PATH,
				mFolderRootNodeListArray);
		// 开始任务
		mScanFolderTask.execute(mApp.getTotalPlayList());
	}

	/**
	 * The search task is also given this handler, so its messages refresh whichever list
	 * mIsShowSearchResultListFlag selects.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// PREVIEW shows the loading view, UPDATE only refreshes the list, and FINISHED and STOP
			// refresh it and hide the loading view.
			switch (msg.what) {
			case Parameter.SCAN_STATUS_UPDATE:
				updateAdapter();
				break;
			case Parameter.SCAN_STATUS_FINISHED:
				updateAdapter();
				((FileListActivity)mParentContext).setShowLoadingView(false, Parameter.HIDE_LOADING_DELAY);
				break;
			case Parameter.SCAN_STATUS_STOP:
				updateAdapter();
				((FileListActivity) mParentContext).setShowLoadingView(false, Parameter.HIDE_LOADING_DELAY);
				break;
			case Parameter.SCAN_STATUS_PREVIEW:
				((FileListActivity) mParentContext).setShowLoadingView(true, Parameter.SHOW_LOADING_DELAY);
			}
		}
	};
}
