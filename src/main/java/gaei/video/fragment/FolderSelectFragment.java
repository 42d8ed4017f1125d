/*
 * Shows the contents of one folder below a root path, lets the user walk into subfolders and back
 * up, and searches by name, passing chosen videos to the hosting activity through
 * ListItemClickListener. setRootNodeTitleAndPath must run first: it stores the root and current
 * path, the title and the parent context, takes the UsbVideoApplication, and starts a
 * FileUtils.FilterVideoListTask over the application's total play list. The scan and search tasks
 * report to mHandler, which calls updateAdapter to show either mCurrentFolderListArray or
 * mSearchItemListArray, chosen by mIsShowSearchResultListFlag. Hard keys move a highlight that
 * mUpdateItemBgHandler clears after a delay, and mPositionListMap remembers each folder's scroll
 * position.
 */
package gaei.video.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件夹选择界面
 */
@SuppressWarnings("deprecation")
public class FolderSelectFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener, FileListActivity.HardKeyListener {
	private static final String TAG = "FolderSelectFragment";
	private UsbVideoApplication mApp;
	private TextView mFolderTitle;
	private LinearLayout mBackBtn;
	private ImageButton mSearchBtn, mSearchDelBtn;
	private RippleListView mListView;
	private FolderListAdapter mFolderListAdapter;
	private Context mParentContext;
	private EditText mSearchText;
	private TextView mSearchNoResultTextView;
	// 遍历文件夹，扫视频文件的异步任务
	private FileUtils.FilterVideoListTask mScanFolderTask;
	private FileUtils.SearchVideoListTask mSearchVideoTask;
	// 根节点路径
	private String mRootNodePath;
	// 当前要显示内容的路径
	private String mCurrentShowPath;
	// 是否显示的是搜索结果列表标志位
	private boolean mIsShowSearchResultListFlag = false; 
	private RelativeLayout mSearchView;
	// 回调接口，用listview实现相关操作
	private ListItemClickListener mListViewClickNotice;
	private String mCurrentTitle;
	
	public FolderSelectFragment() {
		LogUtils.d(TAG, "Constructor called");
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement ListItemClickListener; otherwise this cast throws
		// ClassCastException and attaching fails.
		mListViewClickNotice = (ListItemClickListener)activity;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.video_folder_select_fragment,
				container, false);
		mBackBtn = (LinearLayout) view.findViewById(R.id.folder_title_layout);
		mFolderTitle = (TextView) view.findViewById(R.id.folder_title);
		mListView = (RippleListView) view.findViewById(R.id.list_view);
		mSearchBtn = (ImageButton) view.findViewById(R.id.search_btn);
		mSearchDelBtn = (ImageButton) view.findViewById(R.id.search_del);
		mSearchText = (EditText) view.findViewById(R.id.search_text);
		mSearchView = (RelativeLayout) view.findViewById(R.id.search_view);
		mSearchNoResultTextView = (TextView)view.findViewById(R.id.search_result_view);
		mBackBtn.setOnClickListener(this);
		mSearchDelBtn.setOnClickListener(this);
		mSearchBtn.setOnClickListener(this);
		
		// The adapter lives only as long as the view; it is nulled in onDestroyView, and both
		// updateAdapter and mUpdateItemBgHandler check it for null before use.
		mFolderListAdapter = new FolderListAdapter(getActivity());
		mListView.setAdapter(mFolderListAdapter);
		mListView.setOnItemClickListener(this);
		mIsShowSearchResultListFlag = false;
		return view;
	}

	@Override
	public void onDestroyView() {
		LogUtils.d(TAG, "onDestroyView");
		super.onDestroyView();
		// Stops a folder scan that is still running so it no longer reports to mHandler for this
		// view; the adapter is then cleaned and nulled.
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 设置根节点的标题和路径，并开始加载该路径下的内容
	 * @param parent
	 * @param rootName
	 * @param path
	 */
	public void setRootNodeTitleAndPath(Context parent, String rootName,
										String path) {
		LogUtils.d(TAG, "set root node");
		mRootNodePath = path;
		mCurrentShowPath = path;
		mCurrentTitle = rootName;
		mParentContext = parent;
		mIsShowSearchResultListFlag = false;
		// mApp is set only here, so startLoadingData and searchFunc depend on this method having
		// run. mParentContext must also be a FileListActivity, because mHandler casts it to show
		// and hide the loading view.
		mApp = (UsbVideoApplication) mParentContext.getApplicationContext();
		startLoadingData(mCurrentShowPath);
	}

	/**
	 * 为listView更新数据
	 */
	private void updateAdapter() {
		
		// Runs for every scan or search message, so the title and list are redrawn as results
		// arrive, not only at the end.
		mFolderTitle.setText(mCurrentTitle);
		if (mFolderListAdapter != null) {
			mListView.setVisibility(View.VISIBLE);
			mSearchNoResultTextView.setVisibility(View.GONE);
			if (mIsShowSearchResultListFlag) {
				// An empty result hides the list and shows the no-result text. Because each search
				// starts with an empty list, this text also shows until the first match is
				// reported.
				if (mSearchItemListArray.size() <= 0) {
					mListView.setVisibility(View.GONE);
					mSearchNoResultTextView.setVisibility(View.VISIBLE);
				}
				mFolderListAdapter.setShowListData(mSearchItemListArray);
			} else {
				// The folder list goes through FileUtils.filterRepeatItem on every refresh, since
				// the scan may have added items since the last one.
				FileUtils.filterRepeatItem(mCurrentFolderListArray);
				mFolderListAdapter.setShowListData(mCurrentFolderListArray);
				// Restores the first visible row saved when this folder was left for a subfolder;
				// a folder without a saved row starts at 0. For example, leaving /a at row 5 for
				// /a/b and then going back selects row 5 again.
				if (mPositionListMap.containsKey(mCurrentShowPath)) {
				      int index = mPositionListMap.get(mCurrentShowPath);
				      mListView.setSelection(index);
				} else {
					int index = 0;
					mListView.setSelection(index);
				}

			}

		}
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.folder_title_layout) {
			goToParentFolder();
		} else if (v.getId() == R.id.search_btn) {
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

		// Confirms the highlighted item only when it is on screen; otherwise the highlight jumps
		// to the first visible row and nothing opens.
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
		// Returns true for every key code, including the ones not handled here.
		return true;
	}
	
	/**
	 * Steps the highlight one row from the current selection when that selection lies between the
	 * first and last visible rows; otherwise it restarts at the first visible row. With rows 3 to
	 * 9 visible, selection 7 gives 8 going down and 6 going up, while selection 12 gives 3. Going
	 * up from row 0 gives -1.
	 */
	private int getScrollMovePosition (boolean bUp) {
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
	
	/**
	 * 执行搜索操作
	 */
	private void searchFunc() {
		// The search button toggles: the first press opens and focuses the search bar, a press
		// with empty text closes it and returns to the folder list, and a press with text starts a
		// search.
		if (mSearchView.getVisibility() == View.VISIBLE) {
			String searchKey = mSearchText.getText().toString();
			if (searchKey.isEmpty()) {
				mSearchView.setVisibility(View.GONE);
				mIsShowSearchResultListFlag = false; // 实时按名字搜索任务又退回按文件夹搜索任务
				updateAdapter();
			} else {
				// Each search fills a new list, shown when mHandler reports; an earlier search
				// still running is cancelled and keeps to its own list.
				if (mSearchVideoTask != null) {
					mSearchVideoTask.cancel(true);
				}
				mSearchItemListArray = new ArrayList<MediaFolderAndFileItem>();
				mSearchVideoTask = new FileUtils.SearchVideoListTask();
				// The search covers mCurrentShowPath and reports to the same mHandler as the
				// folder scan; the flag set just after makes updateAdapter show
				// mSearchItemListArray.
				mSearchVideoTask.setParameter(mHandler, mCurrentShowPath,
						mSearchItemListArray, searchKey);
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		onItemClick(position);
	}
	
	private void onItemClick(int position) {
		// Negative positions, such as -1 from getScrollMovePosition stepping up from row 0, open
		// nothing.
		if (position < 0) {
			return;
		}
		
		mFolderListAdapter.resetSelectPosition();
		if (mIsShowSearchResultListFlag) {
			// Search results are passed on whole, together with the clicked item's index in that
			// list as MediaItemFilter.getMediaItemIndex finds it.
			MediaFolderAndFileItem item = mSearchItemListArray.get(position);
			mListViewClickNotice.listViewClickVideoFile(mSearchItemListArray, MediaItemFilter.getMediaItemIndex(mSearchItemListArray, item));
		} else {
			MediaFolderAndFileItem item = mCurrentFolderListArray.get(position);
			if (item.getType() == Parameter.VIDEO) {
				if (mListViewClickNotice != null) {
					// The listener gets only this folder's video entries, so the index is looked
					// up again in the filtered list. With [folder, v1, v2] and v2 clicked at
					// position 2, the lookup runs in [v1, v2].
					List<MediaFolderAndFileItem> listArray = MediaItemFilter.
							filterVideoFile(mCurrentFolderListArray);
					mListViewClickNotice.listViewClickVideoFile(
							listArray, MediaItemFilter.getMediaItemIndex(listArray, item));
					}
			} else {
				Log.i(TAG, "保存当前记录位置");
				// The scroll row of the folder being left is stored under its path before
				// mCurrentShowPath moves to the subfolder, so updateAdapter can restore it on
				// return.
				updateCurrentShowPosition(mCurrentShowPath, mListView.getFirstVisiblePosition());
				mCurrentShowPath = item.getPath();
				
				mCurrentTitle = item.getName();
				startLoadingData(mCurrentShowPath);
			}
		}
	}

	
	/**
	 * Message 0, posted with a delay from onKeyUp, turns the highlight background off.
	 */
	Handler mUpdateItemBgHandler = new Handler() {
		public void handleMessage(Message msg) {
		    super.handleMessage(msg);
		    if (msg.what == 0 && mFolderListAdapter != null) {
		    	mFolderListAdapter.setBackgroundSelected(false);    
			}    		  
	     }
	};
	private List<MediaFolderAndFileItem> mCurrentFolderListArray = new ArrayList<MediaFolderAndFileItem>(); // 当前文件夹内容列表
	private List<MediaFolderAndFileItem> mSearchItemListArray = new ArrayList<MediaFolderAndFileItem>(); // 通过名字搜索出来的搜索结果列表
	/**
	 * Maps a folder path to its first visible row at the moment it was left for a subfolder.
	 * goToParentFolder removes the entry of the folder it leaves, so a folder entered afresh
	 * starts at the top.
	 */
	private Map<String, Integer> mPositionListMap = new HashMap<String, Integer>();
	
	private void goToParentFolder() {
		LogUtils.d(TAG, "upload folder current path is " + mCurrentShowPath);
		
		mFolderListAdapter.resetSelectPosition();
		mIsShowSearchResultListFlag = false;
		// Drops the saved row of the folder being left, so entering it again later starts at row
		// 0.
		if (mPositionListMap.containsKey(mCurrentShowPath)) {
			mPositionListMap.remove(mCurrentShowPath);
		}
		// At the root the activity is told to go back to the root view instead of scanning the
		// root's parent.
		if (mCurrentShowPath.equals(mRootNodePath)) {
			Log.i(TAG, "mCurrentShowPath.equals(mRootNodePath)");
			mListViewClickNotice.listViewBackToRootNode();
		} else {
			File f = new File(mCurrentShowPath);
			Log.i(TAG, "mCurrentShowPath" + "-->" + mCurrentShowPath);
			// Moves one level up with File.getParent and takes the parent's name as the title, for
			// example /a/b/c becomes /a/b with title b.
			mCurrentShowPath = f.getParent();
			mCurrentTitle = f.getParentFile().getName();
			Log.i(TAG, "mCurrentShowPath" + "-->" + mCurrentShowPath + "mCurrentTitle" + "-->" + mCurrentTitle);
			startLoadingData(mCurrentShowPath);
		}
	}
	
	private void updateCurrentShowPosition(String path, int position) {
		if (mPositionListMap.containsKey(path)) {
			mPositionListMap.remove(path);
		}
		mPositionListMap.put(path, position);
	}
	
	private void startLoadingData(String path) {
		// Each scan fills a new list; the previous folder's scan, if still running, is cancelled
		// and keeps to its own list. The task is kept so onDestroyView can cancel it.
		if (mScanFolderTask != null) {
			mScanFolderTask.cancel(true);
		}
		mCurrentFolderListArray = new ArrayList<MediaFolderAndFileItem>();
		mScanFolderTask = new FileUtils.FilterVideoListTask();
		mScanFolderTask.setParameter(mHandler, path, mCurrentFolderListArray);
		// The task is given the path, the fresh list to fill and mHandler for progress, and runs
		// over the application's total play list.
		mScanFolderTask.execute(mApp.getTotalPlayList());
	}
	
	/**
	 * The scan and the search task both report here. updateAdapter picks the list from
	 * mIsShowSearchResultListFlag, not from which task sent the message.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// PREVIEW shows the loading view, UPDATE only refreshes the list, and FINISHED and STOP
			// refresh the list and hide the loading view.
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
				break;

			}
		}
	};
}
