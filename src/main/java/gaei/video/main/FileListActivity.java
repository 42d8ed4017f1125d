/*
 * Hosts the video list, the root folder list and a folder's contents in one content area, switched
 * from a left menu, and closes with a result code when the user goes back or exits, picks a video,
 * or the USB disk is unmounted. Fragments report clicks back through ListItemClickListener; a
 * picked video's list and index are stored in the application before the activity finishes.
 * setFragment also records the shown fragment as HardKeyListener, so onKeyUp forwards the zoom and
 * F11 keys to the fragment set last. Closing and the loading view go through mHandler messages,
 * which lets a repeated request replace a pending one.
 */
package gaei.video.main;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gaei.video.R;
import gaei.video.application.UsbVideoApplication;
import gaei.video.common.MediaFolderAndFileItem;
import gaei.video.fragment.FolderSelectFragment;
import gaei.video.fragment.ListItemClickListener;
import gaei.video.fragment.RootFolderFragment;
import gaei.video.fragment.VideoListFragment;
import gaei.video.util.LogUtils;
import gaei.video.util.Parameter;

import java.util.List;

/**
 * Hosts the video list and folder fragments behind a left menu. It returns a result code to its
 * caller: RESULT_CANCELED for back, RESULT_FIRST_USER after a video is picked, Parameter.EXIT (-1,
 * the value of RESULT_OK) for the exit button, and RESULT_OK on unmount.
 */
public class FileListActivity extends Activity implements ListItemClickListener{
    /** user interface */
    private Button mBackBtn;
    private ImageView mVideoView;
    private ImageView mFolderView;
    private RelativeLayout mVideoViewlayout;
    private RelativeLayout mFolderViewlayout;

    private RootFolderFragment mRootFolderFragment;
    private FolderSelectFragment mFolderSelectFragment;
    private VideoListFragment mVideoListFragment;
    private HardKeyListener mHardkeyListener;

    /** data*/
    private static final String TAG ="FileListActivity";
    private UsbDiskUnmountReceiver mUsbStatusReceiver;
    private LinearLayout mLoadingView;
    private LinearLayout mLeftMenuLayout;
    private TextView mVideoViewText;
    private TextView mFolderViewText;

    private final int SHOW_LOADING_VIEW = 1;
    private final int HIDE_LOADING_VIEW = 2;
    private final int DELAY_DISPOSE_BACK = 3;
    private final int DELAY_DISPOSE_CLICK_FINISH = 4;

    /**
     * Shared by the video and folder buttons, so a tap on either within
     * DOUBLE_KEY_RESPONSE_INTERVAL ms of a tap on the other is ignored.
     */
    private long mLastKeyTouchTime = 0;
    private final int DOUBLE_KEY_RESPONSE_INTERVAL = 300;
    /**
     * Back and a picked video close the activity through these messages, so the close runs on a
     * later pass of the main loop.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg){
            super.handleMessage(msg);
            switch(msg.what){
            case SHOW_LOADING_VIEW:
                mLoadingView.setVisibility(View.VISIBLE);
                break;
            case HIDE_LOADING_VIEW:
                mLoadingView.setVisibility(View.INVISIBLE);
                break;
            case DELAY_DISPOSE_BACK:
                exit(RESULT_CANCELED);
                break;
            case DELAY_DISPOSE_CLICK_FINISH:
                exit(RESULT_FIRST_USER);
                break;
            }
        }
    };

    View.OnClickListener btnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long curTime = SystemClock.elapsedRealtime();
            if(v.getId() == R.id.back){
                // Each back press removes the pending close and posts a new one, so repeated
                // presses close once, 300 ms after the last press.
                mHandler.removeMessages(DELAY_DISPOSE_BACK);
                mHandler.sendEmptyMessageDelayed(DELAY_DISPOSE_BACK, DOUBLE_KEY_RESPONSE_INTERVAL);
            }
            if(v.getId() == R.id.video_image){
                // The time stamp is also set when a tap is ignored, so steady tapping stays
                // ignored. Example, after a long pause: taps at 0, 200 and 450 ms act only on the
                // first, since each later gap from the previous tap is below 300.
                if((curTime - mLastKeyTouchTime) > DOUBLE_KEY_RESPONSE_INTERVAL){
                    mLastKeyTouchTime = SystemClock.elapsedRealtime();
                    setSelectItem(true);
                    // init leaves search mode and refreshes the list before the fragment is shown
                    // again.
                    mVideoListFragment.init();
                    setFragment(mVideoListFragment, false);
                }
                mLastKeyTouchTime = SystemClock.elapsedRealtime();
            }
            if(v.getId() == R.id.folder_image){
                if((curTime - mLastKeyTouchTime) > DOUBLE_KEY_RESPONSE_INTERVAL){
                    mLastKeyTouchTime = SystemClock.elapsedRealtime();
                    setSelectItem(false);
                    mRootFolderFragment.init();
                    setFragment(mRootFolderFragment, true);
                }
                mLastKeyTouchTime = SystemClock.elapsedRealtime();
            }
            // Dismisses the popup if it is showing before closing with Parameter.EXIT.
            if (v.getId() == R.id.exit) {
                if(mPopupWindow != null){
                    if (mPopupWindow.isShowing())
                        mPopupWindow.dismiss();
                }
                exit(Parameter.EXIT);
            }
        }
    };

    private PopupWindow mPopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_file_list_layout);
        mLeftMenuLayout = (LinearLayout)findViewById(R.id.left_menu);
        mBackBtn = (Button)mLeftMenuLayout.findViewById(R.id.back);
        mBackBtn.setOnClickListener(btnListener);

        mVideoViewlayout = (RelativeLayout)mLeftMenuLayout.findViewById(R.id.video);
        mVideoView = (ImageView)mLeftMenuLayout.findViewById(R.id.video_image);
        mVideoView.setOnClickListener(btnListener);
        mVideoView.setImageResource(R.drawable.video_list_left_icon_selected);

        mFolderViewlayout = (RelativeLayout)mLeftMenuLayout.findViewById(R.id.folder);
        mFolderView = (ImageView)mLeftMenuLayout.findViewById(R.id.folder_image);
        mFolderView.setOnClickListener(btnListener);

        mVideoViewText = (TextView)mVideoViewlayout.findViewById(R.id.video_text);
        mVideoViewText.setTextColor(getResources().getColor(R.color.listview_item_select_color));

        mFolderViewText = (TextView)mFolderViewlayout.findViewById(R.id.folder_text);

        mLoadingView = (LinearLayout)findViewById(R.id.loading_layout);
        mLoadingView.setVisibility(View.INVISIBLE);
        mRootFolderFragment = new RootFolderFragment();
        mFolderSelectFragment = new FolderSelectFragment();
        mVideoListFragment = new VideoListFragment();
        // The video fragment takes the activity as its click listener, its source for the
        // application and the host of the loading view.
        mVideoListFragment.setParentContext(this);
        mRootFolderFragment.setParentContext(this);
        // The video list is shown first, matching the selected video icon and text color set
        // above.
        setFragment(mVideoListFragment);
        // Registered for the whole life of the activity; onDestroy unregisters it.
        registerUsbUnmountReceiver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterUsbUnmountReceiver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Shows or hides the loading view after delay ms, but a hide request while the view is still
     * invisible cancels any pending show instead. Example: a scan posts a show with
     * SHOW_LOADING_DELAY and finishes before that delay elapses, so the show is removed and the
     * view never appears.
     */
    public void setShowLoadingView(boolean isShow,int delay){

        Message msg = Message.obtain();
        msg.what = isShow ? SHOW_LOADING_VIEW : HIDE_LOADING_VIEW;
        if(!isShow && mLoadingView.getVisibility() == View.INVISIBLE){
            mHandler.removeMessages(SHOW_LOADING_VIEW);
        }
        else
            mHandler.sendMessageDelayed(msg, delay);
    }

    private void setFragment(Fragment fragment){
        setFragment(fragment,false);
    }

    /**
     * isUptoDown picks the downward animations, used when the folder view is opened from the menu;
     * otherwise the upward ones are used.
     */
    private void setFragment(Fragment fragment, boolean isUptoDown){
        if (fragment == null){
            LogUtils.d(TAG, "set fragment param is null");
            return;
        }
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if(isUptoDown)
            transaction.setCustomAnimations(R.animator.fragment_vertical_down_in_animation,R.animator.fragment_vertical_down_out_animation);
        else
            transaction.setCustomAnimations(R.animator.fragment_vertical_up_in_animation,R.animator.fragment_vertical_up_out_animation);
        transaction.replace(R.id.fragment_content, fragment);
        transaction.commit();
        // Every fragment passed here must implement HardKeyListener or this cast throws
        // ClassCastException; the listener changes at once, while commit only schedules the
        // replacement.
        mHardkeyListener = (HardKeyListener) fragment;
    }
    /**
     * Implemented by the hosted fragments to receive the keys that onKeyUp forwards; their return
     * value becomes the activity's own.
     */
    public interface HardKeyListener{
		public boolean onKeyUp(int keyCode, KeyEvent event);
	}

    /**
     * Only ZOOM_IN, ZOOM_OUT and F11 go to the fragment; other keys, or any key while no listener
     * is set, get the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean onKeyUp;
        if(mHardkeyListener!=null
            && (keyCode == KeyEvent.KEYCODE_ZOOM_IN || keyCode == KeyEvent.KEYCODE_ZOOM_OUT
            || keyCode == KeyEvent.KEYCODE_F11)){
        	onKeyUp = mHardkeyListener.onKeyUp(keyCode, event);
        }else{
            LogUtils.d(TAG,"onKeyUp keyCode="+keyCode);
            onKeyUp = super.onKeyUp(keyCode, event);
        }
        return onKeyUp;
    };

    /**
     * true marks the video entry as selected and the folder entry as plain; false does the
     * reverse.
     */
    private void setSelectItem(boolean isVideo){
        if(isVideo){
            mVideoView.setImageResource(R.drawable.video_list_left_icon_selected);
            mFolderView.setImageResource(R.drawable.video_left_menu_folder);
            mVideoViewText.setTextColor(getResources().getColor(R.color.listview_item_select_color));
            mFolderViewText.setTextColor(Color.WHITE);

        }else{
            mFolderView.setImageResource(R.drawable.video_left_menu_folder_selected);
            mVideoView.setImageResource(R.drawable.video_list_left_icon);
            mFolderViewText.setTextColor(getResources().getColor(R.color.listview_item_select_color));
            mVideoViewText.setTextColor(Color.WHITE);
        }
    }

    /**
     * The result is set before finish so the caller receives it, and the transition override after
     * finish sets the closing animation.
     */
    private void exit(int resultCode){
        LogUtils.d(TAG,"**************file list activity exit**********");
        setResult(resultCode);
        finish();
        overridePendingTransition(R.anim.activity_stay, R.anim.page_out_animation);
    }


    /**
     * Shows the clicked folder's contents, titled with its name and rooted at its path, using the
     * upward animation.
     */
    @Override
    public void listViewClickFolder(MediaFolderAndFileItem item) {
        LogUtils.d(TAG,"check folder:"+item.getPath());
        if (mFolderSelectFragment == null)
            mFolderSelectFragment = new FolderSelectFragment();
        mFolderSelectFragment.setRootNodeTitleAndPath(this, item.getName(), item.getPath());
        setFragment(mFolderSelectFragment);
    }

    /**
     * Stores the list and index in the application, then closes with RESULT_FIRST_USER; a pending
     * close is removed first so at most one close message is queued.
     */
    @Override
    public void listViewClickVideoFile(List<MediaFolderAndFileItem> videoList, int checkIndex) {
        LogUtils.d(TAG,"check video file: called");
        ((UsbVideoApplication)getApplication()).setCurrentPlayList(videoList);
        ((UsbVideoApplication)getApplication()).setCurrentPlayIndex(checkIndex);
        mHandler.removeMessages(DELAY_DISPOSE_CLICK_FINISH);
        mHandler.sendEmptyMessage(DELAY_DISPOSE_CLICK_FINISH);
    }

    /**
     * Returns from a folder's contents to the root folder list.
     */
    @Override
    public void listViewBackToRootNode() {
        setFragment(mRootFolderFragment);
    }

    /**
     * Unmount closes with RESULT_OK and skips the custom exit animation.
     */
    private void udiskUnmountDispose(){
        setResult(RESULT_OK);
        finish();
        Log.i(TAG, "finish()");
        LogUtils.d(TAG,"**************file list activity exit**********");
    }

    /**
     * Only broadcasts with action Parameter.UDISK_UNMOUNT_NOTICE reach the receiver, which is
     * created once and kept until it is unregistered.
     */
    private void registerUsbUnmountReceiver(Context context){
        if(mUsbStatusReceiver == null)
            mUsbStatusReceiver= new UsbDiskUnmountReceiver();
        IntentFilter filter = new IntentFilter(Parameter.UDISK_UNMOUNT_NOTICE);
        context.registerReceiver(mUsbStatusReceiver, filter);
    }

    private void unregisterUsbUnmountReceiver(Context context){
        // The null check and reset make a second call do nothing until the receiver is registered
        // again.
        if(mUsbStatusReceiver != null){
            context.unregisterReceiver(mUsbStatusReceiver);
            mUsbStatusReceiver = null;
        }
    }
    private class UsbDiskUnmountReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG,"UsbDiskUnmountReceiver");
            String action = intent.getAction();
            // The action is checked again before closing, on top of the intent filter.
            if(action.equals(Parameter.UDISK_UNMOUNT_NOTICE)){
                 udiskUnmountDispose();
            }
        }

    }
}
