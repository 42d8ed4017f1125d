/*
 * Runs a full-screen player for videos on USB disks in a vehicle. It picks a mounted port and
 * rebuilds the play list, either from a remembered file or from a MediaStore query run by a
 * background task, then drives VideoPlayerManager through play, pause, previous, next and seek.
 * Almost every state change is funnelled through mHandler messages on the main thread. A scan
 * AsyncTask, a vehicle-status HandlerThread, an audio-source listener, a mount broadcast receiver
 * and a MediaStore observer all feed events into those messages. The visible screen is one of four
 * states kept in mLastShowStatus, and the file, size and position are stored through SettingBackup
 * so a later launch can resume.
 */
package gaei.video.main;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.AudioSourceManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.vehicle.VehicleManager;
import android.vehicle.listeners.VehicleListenerBase;
import android.vehicle.packets.notifyPackets.tboxinfo.ParkingLamp;
import android.vehicle.packets.notifyPackets.vehicleInfo.BackAcc;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.annotations.GuardedBy;

import gaei.thundersoft.backup.SettingBackup;
import gaei.video.NarrowSeekbar.NarrowSeekbar;
import gaei.video.R;
import gaei.video.application.UsbVideoApplication;
import gaei.video.common.MediaFolderAndFileItem;
import gaei.video.common.VideoPlayerManager;
import gaei.video.common.control.GaeiMediumTextView;
import gaei.video.common.control.GaeiRomanTextView;
import gaei.video.common.control.Rotate3dAnimation;
import gaei.video.util.FileUtils;
import gaei.video.util.LogUtils;
import gaei.video.util.Parameter;
import gaei.video.util.UsbDiskUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own MediaPlayer completion, error and info listener and as VideoPlayerManager's
 * item-change listener (changeFile, AutoPlay, onExceptionReport), so player events come back into
 * this class and share its fields and handler.
 */
public class MainActivity extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, VideoPlayerManager.ChangeItemListener {
    private static final String TAG = "VideoActivity";

    private UsbVideoApplication mApp;
    private VideoPlayerManager mVideoPlayManager;

    private SurfaceView mSurfaceView;
    private GaeiMediumTextView mPromptTextView;

    private RelativeLayout mMainView;

    private RelativeLayout mLeftMenu;
    private RelativeLayout mSourceView;
    private ImageView mSourceBtn;
    private GaeiRomanTextView mUSBTextView;

    private Button mMenuBtn;
    private Button mBackBtn;

    private RelativeLayout playFuncMenu;
    private Button mPlayBtn;
    private Button mPrevBtn;
    private Button mNextBtn;
    private NarrowSeekbar mPlaySeekBar;
    private TextView mPlayCurrentPositionTextView, mPlayTotalDurationTextView, mPlayAdjustPositionTextView;

    private DrawerLayout mSourceChangeDrawerLayout;
    private RelativeLayout mDrawerAreaLayout;
    private TextView mCancelBtn;
    private TextView mConfirmBtn;
    private TextView mOkBtn;

    private View mPopupWindView;
    private PopupWindow mPopupWindow;
    private TextView mDialogTitle;
    private TextView mDialogMessage;

    private LinearLayout mSourcePopupWindView;
    private ImageView mSourceUSB1Image;
    private GaeiRomanTextView mSourceUSB1Text;
    private ImageView mSourceUSB2Image;
    private GaeiRomanTextView mSourceUSB2Text;

    private ObjectAnimator mLeftMenuAnimation_in;
    private ObjectAnimator mLeftMenuAnimation_out;
    private ObjectAnimator mControlMenuAnimation_in;
    private ObjectAnimator mControlMenuAnimation_out;

    /**
     * Records whether the left menu and the control bar are on screen; it starts true because the
     * layout shows them. setShowControlView only runs an animation when the requested state
     * differs from this flag. The play, previous and next handlers, and the source button's move
     * handling, test it so that taps on hidden controls do nothing.
     */
    private boolean mIsShowLeftMenuAndControlMenuFlag = true;

    private final static int UPDATE_SEEKBAR = 0x1;

    /**
     * Port currently used as the media root. It is set from the launch intent, from the remembered
     * file name, by mount events and by source switching, and each change is followed by
     * Parameter.changeRootFilePath so that queries use the matching path.
     */
    private int mCurrentUSBPort = Parameter.USB_1_PORT;
    /**
     * Number of USB disks now mounted (0, 1 or 2), rewritten by checkUSBMountStatus and usbMount.
     * Source switching is offered only when this value and mVehicleUSBPortCount are both at least
     * 2.
     */
    private int mCurrentUSBCount = 0;

    private UpdateSeekBar mUpdateSeekBar;

    /**
     * Values of the global setting "media_scan_state" read through Settings.Global. A missing
     * setting reads as MEDIA_SCAN_STATE_NONE, and any other value matches neither branch that
     * tests these constants.
     */
    private static final int MEDIA_SCAN_STATE_NONE = 0;
    private static final int MEDIA_SCAN_STATE_SCANNING = 1;

    /**
     * Message codes for mHandler, each handled in the switch built in the constructor. Several
     * callers remove a code before sending it again, so that at most one copy of that message is
     * pending.
     */
    private final static int HIDE_ADJUST_VIEW = 0x2;
    private final static int FILE_ERROR_NOTICE = 0x3;
    private final static int AUTO_HIDE_CONTROL_BAR = 0x4;
    private final static int USB_UNMOUNTED_POPUP = 0x5;
    private final static int SAVE_PLAY_POSITION = 0x6;
    private final static int TIMEOUT_AUTO_EXIT = 0x7;
    private final static int TIMEOUT_AUTO_OK = 0x8;
    private final static int DELAY_DISPOSE_MENU = 0x9;
    private final static int DELAY_RESUME_PLAY = 0xa;
    private final static int PLAY_ROTATE_EXIT_ANIMATION = 0xb;
    private final static int DELAY_START_FOLDER_ACTIVITY = 0xc;
    private final static int DELAY_START_PLAYER = 0xd;
    private final static int DELAY_CHANGE_SOURCE_DISPOSE_USB1 = 0xe;
    private final static int DELAY_CHANGE_SOURCE_DISPOSE_USB2 = 0xf;
    private final static int RESET_VIDEO_FILE_LIST = 0x10;
    private final static int NOTICE_VEHICLE_STATUS_CHANGE = 0x11;
    private final static int REQUEST_AUDIO_FOCUS = 0x12;


    private int DEF_SOURCE_SELECT_COLOR = 0xCC6600;

    // Request code for FileListActivity
    private int mFileListActivityRequestCode = 1111;
    private boolean isShowOtherActivityFlag = false;

    /**
     * Timing values in milliseconds. The seek label hides 200 ms after a drag. The control bar
     * hides after 5000 ms, and the position is saved every 5000 ms. Dialogs close by themselves
     * after 3000 ms, and a running media scan is checked every 15000 ms.
     */
    private int mHideAdjustViewInterval = 200;
    private int mHideControlViewInterval = 5000;
    private int mSavePlayPositionTimeInterval = 5000;
    private int mAutoHideDialogTimeInterval = 3000;
    /**
     * Progress threshold for the previous action. At or below 3000 ms, previous moves to the prior
     * file; above it, the current file restarts from zero (see checkCanPlayPrev).
     */
    private int mPlayPrevSwitchVal = 3000;
    private int mLastVideoCount = 0;
    private int mScanningTime = 15000;

    /**
     * True only while the user drags the seek bar. It stops the periodic position update from
     * moving the thumb under the finger, and it lets onProgressChanged write the dragged time into
     * the adjust label.
     */
    private boolean mIsCanAdjustSeekBarFlag = false;
    /**
     * True while the once-per-second UpdateSeekBar loop and the periodic position save are active.
     * startUpdateSeekBar and stopUpdateSeekBar are the only places that change it.
     */
    private boolean mIsStartUpdateSeekBarFlag = false;

    /**
     * Set in onCreate when a remembered file can be resumed. onResume consumes it once to post
     * DELAY_START_PLAYER, so playback waits until the activity is in the foreground.
     */
    private boolean mIsRememberPlayFlag = false;
    private boolean mIsBackgroundScanningFlag = false;

    private Intent mIntent;

    /**
     * Set after the back button is pressed, so that further button taps return early and onStop
     * releases the player and audio source. onResume clears it when the activity comes back.
     */
    private boolean isClickBack = false;
    /**
     * When true, the next scan update installs the found list and starts playback at its first
     * file. When false, scan results only refresh the list behind the file that is already
     * playing.
     */
    private boolean mIsDefaultPlayFlag = true;
    /**
     * Shared elapsedRealtime stamp used to debounce taps and media keys. Button paths, onClick and
     * onKeyUp all read and rewrite it, so a press on one control also delays the next press on any
     * other control.
     */
    private long mLastKeyTouchTime = 0;
    private final int DOUBLE_KEY_RESPONSE_INTERVAL = 300;

    private boolean mIsExitProcFlag = false;
    /**
     * The mLastDevices pair holds the file and position of the port being left, and the
     * mCurNeedToPlay pair holds the ones restored when switching back. Together they let each of
     * two ports keep its own resume point across source switches.
     */
    private String mLastDevicesPlayFileName = "";
    private int mLastDevicePlayPosition = 0;
    private String mCurNeedToPlayFileName = "";
    private int mCurNeedToPlayPosition = 0;
    private boolean mIsStartScanMediaFileFlag = false;

    private boolean mIsCanShowDialogFlag = false;
    /**
     * Raised by exit and cleared in onResume. The completion, media-store and vehicle-status
     * handlers check it, so no new playback or view change starts while the activity is leaving.
     */
    private volatile boolean mIsExitAppFlag = false;
    private boolean mIsStartRotateAnimationFlag = false;

    public HandlerThread mCheckVehicleStatusThread;
    /**
     * True between onPause and onResume. While it holds, a regained audio focus is only recorded
     * in mIsAudioFocusRegained instead of restarting playback.
     */
    private boolean mIsActivityPauseFlag = false;
    private boolean mIsAudioFocusRegained = false;

    /**
     * Set while a finger is down inside the seek bar's touch band. The AUTO_HIDE_CONTROL_BAR
     * message hides nothing while this flag holds.
     */
    public boolean mIsSeekBarOnTouch = false;
    View.OnTouchListener btnTouchListener;
    private boolean mIsUSBMounted = false;

    private LastVideoInfoAsyncTask playingFileInfo;
    public boolean mCheckVehicleStatusSwitch = false;
    /**
     * True when the vehicle state allows video. It is computed from mIsEngineStatus and
     * mIsParkingLampStatus, or set true outright when vehicle checking is off. It gates error
     * dialogs, framework time updates and the banned view.
     */
    public boolean mIsVehicleCanPlayVideoFlag = false;
    public boolean mIsParkingLampStatus = false;
    public boolean mIsEngineStatus = false;
    // 0: play view, 1: no devices, 2: scanning, 3: no video file
    public int mLastShowStatus = 0;

    public VehicleManager mVehicleManager;
    public VehicleStatus mVehicleStatusListener;
    /**
     * Cap on the rows the scan reads. It is appended as a limit clause to the query's sort-order
     * argument.
     */
    private static final int MAX_VIDEO_COUNT = 5000;

    public static final String VEHICLE_STATUS_TEST_BROADCAST = "gaei.video.vehicle.status";
    // Only a sender holding this (signature) permission may set the vehicle status.
    public static final String VEHICLE_STATUS_PERMISSION = "gaei.video.permission.VEHICLE_STATUS";

    public static final String LAST_SOURCE_RESTORE_FLAG = "FROM_LAST_SOURCE";
    private Runnable mSetScanningRunnable;
    /**
     * How many USB ports the vehicle has. A value of 1 shows a plain USB label, blocks source
     * switching, and makes mount and unmount events for port 2 be ignored.
     */
    private static int mVehicleUSBPortCount = 2;

    /**
     * Intent extra key and its accepted values for the requested port, followed by the prefixes
     * that replace the root path when the remembered file name is stored per port.
     */
    private static final String USB_PORT_KEY = "UIID";
    private static final String USB2 = "udisk2";
    private static final String USB2_ROOT_PATH = "storage_udisk2_";
    private static final String USB_ROOT_PATH = "storage_udisk_";
    public static final String USB_FLAG = "USB";
    public static final String USB2_FLAG = "USB2";
    /**
     * Exact data strings of the mount broadcasts for each disk. The receiver acts only on these
     * two values, and getUSBPort maps them to ports.
     */
    private static final String MOUNT_USB1 = "file:///storage/udisk";
    private static final String MOUNT_USB2 = "file:///storage/udisk2";
    private int unMountPort = 0;

    /**
     * Builds every listener and both handlers in the constructor so they already exist when
     * onCreate posts to mHandler, which it can do even before super.onCreate.
     */
    public MainActivity() {
        mSetScanningRunnable = new Runnable() {
            @Override
            public void run() {
                // Re-checks the scan state after the 15000 ms wait. While a scan still runs it
                // re-posts itself. Once the scan has stopped and no play list was built, it
                // switches to the no-video prompt and leaves the next scan result free to start
                // playback.
                int scanstatus = Settings.Global.getInt(getContentResolver(), "media_scan_state", MEDIA_SCAN_STATE_NONE);
                if (scanstatus == MEDIA_SCAN_STATE_SCANNING) {
                    LogUtils.d(TAG, "Time is up, but it's still scanning.");
                    mHandler.postDelayed(mSetScanningRunnable, mScanningTime);
                } else {
                    if (mApp == null || (!(mApp.getTotalPlayList().size() > 0))) {
                        LogUtils.d(TAG, "Time is up, it's going to setViewNoVideoFile");
                        setViewNoVideoFile();
                        mIsDefaultPlayFlag = true;
                    }
                }
            }
        };

        // Gives the source button a pressed look. ACTION_DOWN colours it, ACTION_UP restores it,
        // and a move that leaves the button's bounds restores it early so that a drag-off does not
        // stay highlighted.
        btnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LogUtils.d(TAG, "R.id.usb_image onTouch");

                if (v.getId() == R.id.usb_image) {

                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        mUSBTextView.setTextColor(getResources().
                                getColor(R.color.icon_select_color));
                        mSourceBtn.setImageResource(R.drawable.
                                video_left_function_source_usb_selected);
                    }
                    if (action == MotionEvent.ACTION_UP) {

                        mUSBTextView.setTextColor(0xFFFFFFFF);
                        mSourceBtn.setImageResource(R.drawable.video_left_function_source_usb);
                    }
                    if (action == MotionEvent.ACTION_MOVE && mIsShowLeftMenuAndControlMenuFlag) {
                        float x = event.getX();
                        float y = event.getY();
                        int w = mSourceBtn.getWidth();
                        int h = mSourceBtn.getHeight();
                        if (x < 0 || y < 0 || x > w || y > h) {
                            mUSBTextView.setTextColor(0xFFFFFFFF);
                            mSourceBtn.setImageResource(R.drawable.video_left_function_source_usb);
                        }
                    }
                }

                // Returning false leaves the event unconsumed, so the same button's click listener
                // still fires.
                return false;
            }
        };

        // Single click handler for the menu, dialog and transport buttons. Each branch either acts
        // or returns early, and any branch that breaks falls through to the control-bar handling
        // at the end, which re-arms the auto-hide timer unless the source drawer was opened.
        btnListener = new View.OnClickListener() {
            public void onClick(View v) {
                int id = v.getId();
                boolean bAutoHideControlBar = true;
                long curTime = SystemClock.elapsedRealtime();

                LogUtils.d(TAG, " onClick  id = " + id);
                switch (id) {
                    case R.id.menu: {
                        // After back has been pressed every control returns at once, skipping even
                        // the auto-hide code at the end.
                        if (!isClickBack) {
                            if (mSourceChangeDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                                mSourceChangeDrawerLayout.closeDrawer(Gravity.LEFT);
                            }
                            mHandler.removeMessages(DELAY_DISPOSE_MENU);
                            // Opening the file list is deferred by
                            // DELAY_DISPOSE_BUTTON_EVENT_INTERVAL, and any earlier pending request
                            // is removed, so a quick double tap starts the list only once.
                            mHandler.sendEmptyMessageDelayed(DELAY_DISPOSE_MENU, Parameter.DELAY_DISPOSE_BUTTON_EVENT_INTERVAL);
                            break;
                        } else {
                            return;
                        }

                    }
                    // Both dialog buttons close the error dialog and send FILE_ERROR_NOTICE, which
                    // drops the bad file and moves on. The pending auto-OK timeout is removed
                    // first so it cannot send a second notice.
                    case R.id.confirm: {
                        mHandler.removeMessages(TIMEOUT_AUTO_OK);
                        hideDialog();
                        mHandler.sendEmptyMessage(FILE_ERROR_NOTICE);
                        break;
                    }
                    case R.id.ok: {
                        mHandler.removeMessages(TIMEOUT_AUTO_OK);
                        hideDialog();
                        mHandler.sendEmptyMessage(FILE_ERROR_NOTICE);
                        break;
                    }
                    case R.id.back: {
                        // exit(false) finishes the activity without releasing the player. Setting
                        // isClickBack afterwards makes onStop do the release and give up the audio
                        // source.
                        exit(false);
                        isClickBack = true;
                        break;
                    }
                    case R.id.exit: {
                        mHandler.removeMessages(TIMEOUT_AUTO_EXIT);
                        exit();
                        break;
                    }
                    case R.id.cancel: {
                        // Cancel only closes the dialog. The erroring file stays in the list, and
                        // no FILE_ERROR_NOTICE is sent.
                        mHandler.removeMessages(TIMEOUT_AUTO_OK);
                        hideDialog();
                        break;
                    }
                    // Shows the control bar, then tries to open the source drawer at most once per
                    // 300 ms. When the drawer opens, bAutoHideControlBar becomes false, so the bar
                    // stays visible instead of being scheduled to hide.
                    case R.id.usb_image: {
                        if (!isClickBack) {
                            LogUtils.d(TAG, "R.id.usb_image onClick " + R.id.usb_image);
                            mHandler.removeMessages(AUTO_HIDE_CONTROL_BAR);
                            setShowControlView(true);
                            if (curTime - mLastKeyTouchTime > DOUBLE_KEY_RESPONSE_INTERVAL) {
                                mLastKeyTouchTime = SystemClock.elapsedRealtime();
                                if (!showChangeSourceDialog()) {
                                    bAutoHideControlBar = true;
                                } else {
                                    bAutoHideControlBar = false;
                                }
                                break;
                            }
                            break;
                        } else {
                            return;
                        }

                    }
                    case R.id.usb1_image: {
                        // The port buttons inside the drawer close it and schedule the switch
                        // through dismissDrawer, so the drawer's closing and the source change do
                        // not run in the same step.
                        dismissDrawer(Parameter.USB_1_PORT);
                        break;
                    }
                    case R.id.usb2_image: {
                        dismissDrawer(Parameter.USB_2_PORT);
                        break;
                    }
                    case R.id.prev: {
                        if (!isClickBack) {
                            LogUtils.d(TAG, "R.id.prev onClick " +
                                    (curTime - mLastKeyTouchTime) + "; curTime = " + curTime + "; lastTime = " + mLastKeyTouchTime + "; " + R.id.prev);
                            // Previous and next need more than 500 ms since the last accepted
                            // press. For example, presses at 1000 ms and 1400 ms run only the
                            // first, while a third press at 1600 ms runs again.
                            if (curTime - mLastKeyTouchTime > 500 &&
                                    mIsShowLeftMenuAndControlMenuFlag) {
                                mLastKeyTouchTime = SystemClock.elapsedRealtime();
                                prev();
                                break;
                            }
                            break;
                        } else {
                            return;
                        }

                    }
                    case R.id.play: {
                        if (!isClickBack) {
                            LogUtils.d(TAG, "R.id.play onClick " +
                                    (curTime - mLastKeyTouchTime) + "; curTime = " + curTime + "; lastTime = " + mLastKeyTouchTime + "; " + R.id.play);
                            // Play needs DOUBLE_KEY_RESPONSE_INTERVAL plus
                            // mHideAdjustViewInterval, which is 300 + 200 = 500 ms since the last
                            // accepted press, and the controls must be visible.
                            if (curTime - mLastKeyTouchTime > (DOUBLE_KEY_RESPONSE_INTERVAL + mHideAdjustViewInterval) &&
                                    mIsShowLeftMenuAndControlMenuFlag) {
                                mLastKeyTouchTime = SystemClock.elapsedRealtime();
                                play();
                                break;
                            }
                            break;
                        } else {
                            return;
                        }

                    }
                    case R.id.next: {
                        if (!isClickBack) {
                            LogUtils.d(TAG, "R.id.next onClick " +
                                    (curTime - mLastKeyTouchTime) + "; curTime = " + curTime + "; lastTime = " + mLastKeyTouchTime + "; " + R.id.next);
                            if (curTime - mLastKeyTouchTime > 500 &&
                                    mIsShowLeftMenuAndControlMenuFlag) {
                                mLastKeyTouchTime = SystemClock.elapsedRealtime();
                                next();
                                break;
                            }
                            break;
                        } else {
                            return;
                        }

                    }
                    default:
                        break;
                }
                // Every branch that breaks ends here. The usual result restarts the 5000 ms hide
                // timer; only an opened source drawer keeps the bar pinned on screen.
                if (bAutoHideControlBar) {
                    setAutoHideControlBar();
                } else {
                    mHandler.removeMessages(AUTO_HIDE_CONTROL_BAR);
                    setShowControlView(true);
                }
            }
        };

        // Main-thread dispatcher for all deferred work. Timers, the worker threads and the
        // listeners send message codes here, so the views and the player are changed from one
        // thread.
        mHandler = new MyHandler(this) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case UPDATE_SEEKBAR:
                        updateCurrentPosition();
                        break;
                    case HIDE_ADJUST_VIEW:
                        mPlayAdjustPositionTextView.setVisibility(View.INVISIBLE);
                        break;
                    case FILE_ERROR_NOTICE:
                        fileErrorDispose();
                        break;
                    case SAVE_PLAY_POSITION:
                        updateSavePlayPosition();
                        break;
                    case AUTO_HIDE_CONTROL_BAR:
                        // The hide is skipped while a finger is on the seek bar. The timer is
                        // re-armed only by later calls to setAutoHideControlBar.
                        if (!mIsSeekBarOnTouch) {
                            LogUtils.d(TAG, "auto_hide_control_bar");
                            setShowControlView(false);
                        }
                        break;
                    case USB_UNMOUNTED_POPUP:
                        showExitDialog(mSurfaceView, getString(R.string.usb_unmounted));
                        break;
                    case TIMEOUT_AUTO_EXIT:
                        exit();
                        break;
                    case TIMEOUT_AUTO_OK:
                        hideDialog();
                        // An unanswered error dialog behaves like a press on OK: after 3000 ms the
                        // bad file is removed and the next one plays.
                        mHandler.sendEmptyMessage(FILE_ERROR_NOTICE);
                        break;
                    case DELAY_DISPOSE_MENU:
                        startFolderListActivity();
                        break;
                    case DELAY_RESUME_PLAY:
                        // Refreshes the duration label and the seek-bar range before toggling
                        // play.
                        initPlayDuration();
                        play();
                        break;
                    case PLAY_ROTATE_EXIT_ANIMATION:
                        startReverseAnimation(mMainView, ANIMATION_END_DEGREES, ANIMATION_START_DEGREES, false);
                        break;
                    case DELAY_START_FOLDER_ACTIVITY:
                        mHandler.removeMessages(AUTO_HIDE_CONTROL_BAR);
                        Intent intent = new Intent(MainActivity.this, FileListActivity.class);
                        startActivityForResult(intent, mFileListActivityRequestCode);

                        overridePendingTransition(R.anim.page_in_animation, R.anim.activity_stay);
                        isShowOtherActivityFlag = true;
                        break;
                    case DELAY_START_PLAYER:
                        // Installs the one-item remembered list as both the total and the current
                        // list, and starts it at the saved position. On success it starts the full
                        // background scan, which later swaps in the complete list while playback
                        // continues, because every path that posts this message first clears
                        // mIsDefaultPlayFlag.
                        LogUtils.d(TAG, "DELAY_START_PLAYER set mRememberPlayList");
                        mApp.setTotalPlayList(mRememberPlayList);
                        mApp.setCurrentPlayList(mRememberPlayList);
                        mApp.setCurrentPlayIndex(0);
                        mApp.setCurPlayPath(mRememberPlayList.get(0).getPath());

                        int post = getRememberPosition();
                        LogUtils.d(TAG, "DELAY_START_PLAYER position=" + post);
                        int res = mVideoPlayManager.setPlayList(mApp.getCurrentPlayList(),
                                mApp.getCurrentPlayIndex(), post);
                        if (!onPlayResultCode(res)) {
                            setAutoHideControlBar();
                            startBackgroundScan(Parameter.ROOT_FILE_PATH);
                        }
                        break;
                    case DELAY_CHANGE_SOURCE_DISPOSE_USB1:
                        changeSourceDispose(Parameter.USB_1_PORT);
                        break;
                    case DELAY_CHANGE_SOURCE_DISPOSE_USB2:
                        changeSourceDispose(Parameter.USB_2_PORT);
                        break;
                    case RESET_VIDEO_FILE_LIST:
                        // Reached when the player reports an empty list. If MediaStore still has
                        // videos under the root path the list is rebuilt by a scan; otherwise the
                        // no-video prompt is shown.
                        int vCount = getVideoFileCount(Parameter.ROOT_FILE_PATH);
                        if (vCount > 0) {
                            startBackgroundScan(Parameter.ROOT_FILE_PATH);
                        } else {
                            setViewNoVideoFile();
                        }
                        break;
                    case NOTICE_VEHICLE_STATUS_CHANGE:
                        // Vehicle callbacks arrive on the HandlerThread and are forwarded here, so
                        // the view and player changes in disposeVehicleStatusChange run on the
                        // main thread.
                        disposeVehicleStatusChange();
                        break;
                    case REQUEST_AUDIO_FOCUS:
                        requestAudioSrc();
                        break;
                    default:
                        break;
                }
            }
        };

        seekBarListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // The adjust label follows the drag only after onStartTrackingTouch has set the
                // flag. Programmatic progress updates therefore never touch it.
                if (mIsCanAdjustSeekBarFlag) {
                    mPlayAdjustPositionTextView.setText(millisecondConvertString(progress));
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                LogUtils.d(TAG, "onStartTrackingTouch");
                mHandler.removeMessages(AUTO_HIDE_CONTROL_BAR);
                // Adjusting is enabled only when the player is initialised. Any pending hide of
                // the label is cancelled so that a second drag started within 200 ms keeps it
                // visible.
                if (mVideoPlayManager.isInit()) {
                    mIsCanAdjustSeekBarFlag = true;
                    mHandler.removeMessages(HIDE_ADJUST_VIEW);
                    mPlayAdjustPositionTextView.setVisibility(View.VISIBLE);
                    String tmpStr = millisecondConvertString(mVideoPlayManager.getCurrentPosition());
                    mPlayAdjustPositionTextView.setText(tmpStr);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                LogUtils.d(TAG, "onStopTrackingTouch");
                // Seeks to the dropped position and hides the label after 200 ms. The immediate
                // position update redraws the thumb from the player's actual position.
                if (mVideoPlayManager.isInit() && mIsCanAdjustSeekBarFlag) {
                    mHandler.sendEmptyMessageDelayed(HIDE_ADJUST_VIEW, mHideAdjustViewInterval);
                    mVideoPlayManager.setPosition(seekBar.getProgress());
                    mIsCanAdjustSeekBarFlag = false;
                    updateCurrentPosition();
                }
                // These steps run even when no drag was enabled. They restart the hide timer, save
                // the position to SettingBackup and push the time to the framework.
                setAutoHideControlBar();
                updateSavePlayPosition();
                mVideoPlayManager.notifyFwVideoTime(mVideoPlayManager.getCurrentPosition(), mVideoPlayManager.getDuration());
            }
        };

        mAnimationListenerExit = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                LogUtils.d(TAG, "onAnimationStart");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                LogUtils.d(TAG, "onAnimationRepeat");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clears the finished exit rotation from the main view. The rotation uses
                // setFillAfter, so without this the view would stay rotated.
                mMainView.clearAnimation();
                LogUtils.d(TAG, "onAnimationEnd");
            }
        };

        // Runs on whatever thread AudioSourceManager calls it on, so pause and play are posted to
        // mHandler. The action bits are tested in order, and the first matching group wins when
        // several bits are set. Only the pause/stop group and the restore bit change state; the
        // other bits are only logged.
        mAudioChangeListener = new AudioSourceManager.OnAudioSourceChangeListener() {
            public void onAudioSourceChange(int sourceId, int action) {
                if (((action & 0x0004) == 0x0004) ||
                        ((action & 0x0008) == 0x0008) ||
                        ((action & 0x0010) == 0x0010) ||
                        ((action & 0x0020) == 0x0020)) {
                    LogUtils.d(TAG, "onAudioSourceChange app pause/stop.");
                    // Marks audio focus as lost before pausing, so the player knows focus is
                    // missing even if nothing is playing.
                    mVideoPlayManager.setAudioFocusStatus(false);
                    if (mVideoPlayManager.isPlay()) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                pause();
                            }
                        });
                    } else {
                        LogUtils.d(TAG, "AudioManager.AUDIOFOCUS_LOSS isPlay=" + mVideoPlayManager.isPlay());
                    }
                } else if ((action & 0x0040) == 0x0040) {
                    LogUtils.d(TAG, "onAudioSourceChange app background.");
                } else if ((action & 0x0080) == 0x0080) {
                    LogUtils.d(TAG, "onAudioSourceChange app foreground.");
                } else if ((action & 0x0100) == 0x0100) {
                    LogUtils.d(TAG, "onAudioSourceChange app background duck.");
                } else if ((action & 0x0200) == 0x0200) {
                    LogUtils.d(TAG, "onAudioSourceChange app foreground duck.");
                } else if ((action & 0x0400) == 0x0400) {

                    LogUtils.d(TAG, "onAudioSourceChange app restore. isPlay = " + mVideoPlayManager.isPlay());
                    mVideoPlayManager.setAudioFocusStatus(true);
                    // On restore, playback restarts only if the activity is in the foreground and
                    // the last user action left auto-resume on. A pause pressed by the user clears
                    // that flag in play().
                    if (!mIsActivityPauseFlag && mVideoPlayManager.getResumeAutoPlayFlag()) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LogUtils.d(TAG, "onAudioSourceChange restore isPlay=" + mVideoPlayManager.isPlay());
                                if (!mVideoPlayManager.isPlay()) {
                                    play();
                                }
                            }
                        });
                    } else {
                        // A restore that arrives while the activity is paused is remembered, and
                        // onResume starts playback later if auto-resume is still on.
                        if (mIsActivityPauseFlag) {
                            mIsAudioFocusRegained = true;
                        } else {
                            LogUtils.d(TAG, "AudioManager.AUDIOFOCUS_GAIN isPlay=" + mVideoPlayManager.isPlay() + ", cant play!");
                        }
                    }
                }
            }
        };

        // Created on the main thread inside the constructor, so it runs on the main looper and
        // receives the scan task's status messages. SCAN_STATUS_PREPARE arrives too but falls to
        // default.
        backgroundUpdateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case VideoFileScanTask.SCAN_STATUS_UPDATE:
                        LogUtils.d(TAG, "SCAN_STATUS_UPDATE mIsDefaultPlayFlag = " + mIsDefaultPlayFlag);
                        // Update play list
                        if (mBackgroundScanList.size() > 0) {
                            if (mIsDefaultPlayFlag) {
                                mIsDefaultPlayFlag = false;
                                mApp.setTotalPlayList(mBackgroundScanList);
                                mApp.setCurrentPlayList(mBackgroundScanList);
                                mApp.setCurrentPlayIndex(0);
                                setPlayView();
                                int res = mVideoPlayManager.setPlayList(mApp.getCurrentPlayList(),
                                        mApp.getCurrentPlayIndex(), 0);
                                if (!onPlayResultCode(res)) {
                                    setAutoHideControlBar();
                                    LogUtils.d(TAG, "SCAN_STATUS_UPDATE play first!");
                                }
                            } else {
                                mApp.setTotalPlayList(mBackgroundScanList);
                                mApp.setCurrentPlayList(mBackgroundScanList);
                                mVideoPlayManager.updatePlayList(mApp.getCurrentPlayList());
                                LogUtils.d(TAG, "SCAN_STATUS_UPDATE play...");
                            }
                        }
                        break;
                    case VideoFileScanTask.SCAN_STATUS_FINISHED:
                        LogUtils.d(TAG, "SCAN_STATUS_FINISHED");
                        // On finish, the full list replaces the app's lists and the index is reset
                        // to 0 before the player receives the list. If the scan found nothing, the
                        // current lists are left untouched.
                        mApp.setLoadVideoFileListStatus(Parameter.LOAD_VIDEO_LIST_STATUS_COMPLETE);
                        mIsBackgroundScanningFlag = false;
                        if (mBackgroundScanList.size() > 0) {
                            mApp.setTotalPlayList(mBackgroundScanList);
                            mApp.setCurrentPlayList(mBackgroundScanList);
                            mApp.setCurrentPlayIndex(0);
                            mVideoPlayManager.updatePlayList(mApp.getCurrentPlayList());
                        }
                        LogUtils.d(TAG, "startBackgroundScan stop task size=" + mBackgroundScanList.size());
                        break;
                    case VideoFileScanTask.SCAN_STATUS_CANCELLED:
                        // Only a cancellation message from the current task clears the shared
                        // list. startBackgroundScan replaces the task before a cancelled one
                        // reports, so an old task's message leaves the new list alone.
                        if (msg.obj == mScanVideoListTask)
                            mBackgroundScanList.clear();
                        break;
                    default:
                        break;
                }

            }
        };
    }

    /**
     * Filled by the scan task's worker thread under the list's own lock, while the main thread
     * reads it in backgroundUpdateHandler. startBackgroundScan creates a fresh list for every
     * scan, so a cancelled task can only keep writing to its own old list.
     */
    @GuardedBy("mBackgroundScanList")
    private List<MediaFolderAndFileItem> mBackgroundScanList;
    /**
     * Single-item list holding the file to resume. isCanRememberPlay and changeSourceDispose
     * rebuild it, and DELAY_START_PLAYER installs it as the play list.
     */
    @GuardedBy("mRememberPlayList")
    private List<MediaFolderAndFileItem> mRememberPlayList;
    private VideoFileScanTask mScanVideoListTask;

    private Handler backgroundUpdateHandler;

    Animation.AnimationListener mAnimationListenerExit;

    /**
     * Handler base that keeps only a weak reference to the activity. The handler built in the
     * constructor subclasses it to add the message switch.
     */
    static class MyHandler extends Handler {
        WeakReference<MainActivity> mWeakReference;

        public MyHandler(MainActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }
    }

    /**
     * Chooses the first screen. With nothing mounted and no last-source restore, it shows the
     * no-devices prompt. Otherwise it either resumes a remembered file from onResume, or shows a
     * scanning or no-video prompt and starts a background scan whose first result begins playback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreate");

        boolean isFromLastSource = getIntent().getBooleanExtra(LAST_SOURCE_RESTORE_FLAG, false);
        LogUtils.d(TAG, "onCreate isFromLastSource-->" + isFromLastSource);
        // A last-source restore raises this thread's priority to -18 and posts a reset to 0 after
        // DELAY_THREE_SECONDS, so the scheduler favours this thread while the restore starts up.
        if (isFromLastSource) {
            android.os.Process.setThreadPriority(-18);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(0);
                }
            }, Parameter.DELAY_THREE_SECONDS);
            LogUtils.d(TAG, "setThreadPriority val = " + (-18));
        }
        // The player manager is built before super.onCreate so that the audio listener it receives
        // is already the one created in the constructor.
        mVideoPlayManager = new VideoPlayerManager(this, mAudioChangeListener);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initView();
        initControlListener();

        mApp = (UsbVideoApplication) this.getApplication();
        mVideoPlayManager.setSurfaceView(mSurfaceView);
        mUpdateSeekBar = new UpdateSeekBar();

        // VideoPlayerManager receives the surface lifecycle callbacks, so the player is bound to
        // the surface when it is created.
        mSurfaceView.getHolder().addCallback(mVideoPlayManager);

        mCheckVehicleStatusSwitch = isEnableCheckVehicleStatus();
        LogUtils.d(TAG, "check backup vehicle switch val = " + mCheckVehicleStatusSwitch);
        // With vehicle checking on, registerVehicleStatusListener reads the current engine and
        // brake state and computes mIsVehicleCanPlayVideoFlag. With it off, playing is always
        // allowed.
        if (mCheckVehicleStatusSwitch) {
            registerVehicleStatusListener();
        } else {
            mIsVehicleCanPlayVideoFlag = true;
        }

        registerBroadcastReceiver(this);
        registerMediaObserver(this);
        // Order matters here. initVehicleUSBConfig sets the port count that checkUSBMountStatus
        // branches on, and initUsbPort applies the requested port first, so checkUSBMountStatus
        // can keep that port when two disks are mounted and the remembered name gives no hint.
        initVehicleUSBConfig();
        LogUtils.d(TAG, "isScanning = " + Settings.Global.getInt(getContentResolver(), "media_scan_state", MEDIA_SCAN_STATE_NONE));
        LogUtils.d(TAG, "isFromLastSource = " + isFromLastSource);
        mIntent = getIntent();
        String usbPort = mIntent.getStringExtra(USB_PORT_KEY);
        initUsbPort(usbPort);
        mIsUSBMounted = checkUSBMountStatus();
        LogUtils.i(TAG, "mIsUSBMounted-->" + mIsUSBMounted);
        // Audio focus is requested through the handler only when a disk is mounted, so the request
        // runs after onCreate returns.
        if (mIsUSBMounted) {
            mHandler.sendEmptyMessage(REQUEST_AUDIO_FOCUS);
        }
        if (!mIsUSBMounted && !isFromLastSource) {
            LogUtils.d(TAG, "usb is unmounted!");
            setViewNoDevices();
            mIsDefaultPlayFlag = true;
        } else {
            // isCanRememberPlay also fills mRememberPlayList and the app's total list as a side
            // effect when it returns true.
            if (!isCanRememberPlay()) {
                LogUtils.d(TAG, "isFromLastSource = " + isFromLastSource);

                // A last-source launch, or a scan already in progress, shows the scanning prompt
                // and checks again after 15000 ms. With no scan running, an empty MediaStore
                // result shows the no-video prompt at once. In every case a background scan
                // starts.
                if (isFromLastSource || (Settings.Global.getInt(getContentResolver(), "media_scan_state", MEDIA_SCAN_STATE_NONE) == MEDIA_SCAN_STATE_SCANNING)) {
                    setViewVideoFileScanning();
                    mHandler.postDelayed(mSetScanningRunnable, mScanningTime);
                } else if ((Settings.Global.getInt(getContentResolver(), "media_scan_state", MEDIA_SCAN_STATE_NONE) == MEDIA_SCAN_STATE_NONE)) {
                    int vCount = getVideoFileCount(Parameter.ROOT_FILE_PATH);
                    LogUtils.d(TAG, "videoFileTest vCount = " + vCount);
                    if (vCount <= 0) {
                        setViewNoVideoFile();
                    }
                }
                startBackgroundScan(Parameter.ROOT_FILE_PATH);
                mIsDefaultPlayFlag = true;
            } else {
                LogUtils.d(TAG, "isCanRememberPlay");
                setPlayView();
                mIsDefaultPlayFlag = false;
                mIsRememberPlayFlag = true;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.d(TAG, "onStart");
    }

    /**
     * Handles a relaunch of the running activity. A restart-play request with a mounted disk
     * re-requests audio and resumes playback if auto-resume is on. Any other intent only switches
     * to the port it names, when that port differs from the current one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        boolean bAutoPlay = intent.getBooleanExtra(Parameter.RESTART_PLAY, false);
        LogUtils.d(TAG, "onNewIntent autoplay flag = " + bAutoPlay);
        // usbMount refreshes mCurrentUSBCount, which a later changeSourceDispose needs in order to
        // allow the switch.
        mIsUSBMounted = usbMount();
        LogUtils.i(TAG, "mIsUSBMounted-->" + mIsUSBMounted);
        if (bAutoPlay && mVideoPlayManager != null && mIsUSBMounted) {
            mHandler.removeMessages(REQUEST_AUDIO_FOCUS);
            mHandler.sendEmptyMessage(REQUEST_AUDIO_FOCUS);
            mVideoPlayManager.setVehicleCanPlay(mIsVehicleCanPlayVideoFlag);
            boolean isPlay = mVideoPlayManager.isPlay();
            LogUtils.i(TAG, "isPlay-->" + isPlay + "getResumeAutoPlayFlag-->" + mVideoPlayManager.getResumeAutoPlayFlag());
            if (!isPlay && mVideoPlayManager.getResumeAutoPlayFlag()) {
                play();
            } else {
                LogUtils.d(TAG, "mIsVehicleCanPlayVideoFlag-->" + mIsVehicleCanPlayVideoFlag + "mVideoPlayManager.getAudioFocusStatus()"
                        + mVideoPlayManager.getAudioFocusStatus());
                // When playback is banned, the framework is told the banned title, a zero time and
                // a stopped status, so the outside display does not keep showing the paused video.
                if (!mIsVehicleCanPlayVideoFlag) {

                    mVideoPlayManager.notifyFwVideoTitle(getString(R.string.video_playing_banned));
                    mVideoPlayManager.notifyFwVideoTime(0, 0);
                    mVideoPlayManager.notifyFwVideoPlayStatus(false);
                }
                LogUtils.d(TAG, "RESUME isPlay=" + isPlay + ", cant play!");
            }
        } else {
            int port = getUsbPort();
            LogUtils.i(TAG, "port-->" + port);
            if (port != mCurrentUSBPort) {
                changeSourceDispose(port);
            }
        }
    }

    /**
     * Restores the visible state. It posts the remembered-file start 50 ms later, shows the
     * surface hidden by onPause, plays if focus came back while paused, and requests audio focus
     * after 200 ms, removing any earlier pending request.
     */
    @Override
    protected void onResume() {

        LogUtils.d(TAG, "onResume mIsStartScanMediaFileFlag = " + mIsStartScanMediaFileFlag +
                "mIsRememberPlayFlag-->" + mIsRememberPlayFlag + "mIsAudioFocusRegained-->" + mIsAudioFocusRegained +
                "mIsUSBMounted-->" + mIsUSBMounted);

        super.onResume();
        isClickBack = false;

        // The remembered-play flag is consumed once, so later resumes do not restart the
        // remembered file.
        if (mIsRememberPlayFlag) {
            mIsRememberPlayFlag = false;
            mHandler.sendEmptyMessageDelayed(DELAY_START_PLAYER, 50);
        }
        mIsActivityPauseFlag = false;
        mIsCanShowDialogFlag = true;
        mIsExitAppFlag = false;

        setCurrentSourceShowText();
        if (null != mSurfaceView && mSurfaceView.getVisibility() != View.VISIBLE) {
            mSurfaceView.setVisibility(View.VISIBLE);
        }
        // Plays only if focus was regained during the pause, auto-resume is still on and nothing
        // is playing. The flag is cleared only when play is attempted.
        if (mIsAudioFocusRegained && mVideoPlayManager.getResumeAutoPlayFlag()
                && !mVideoPlayManager.isPlay()) {
            play();
            mIsAudioFocusRegained = false;
        }
        if (mIsUSBMounted) {
            mHandler.removeMessages(REQUEST_AUDIO_FOCUS);
            mHandler.sendEmptyMessageDelayed(REQUEST_AUDIO_FOCUS, mHideAdjustViewInterval);
        }
    }

    @Override
    protected void onPause() {
        // Stops the seek-bar loop and the periodic save, blocks new dialogs, and hides the
        // surface. Playback itself is paused by the audio-source and lifecycle handling, not
        // directly here.
        super.onPause();

        stopUpdateSeekBar();
        overridePendingTransition(-1, -1);
        mIsCanShowDialogFlag = false;
        LogUtils.d(TAG, "onPause");
        mIsActivityPauseFlag = true;

        if (null != mSurfaceView && mSurfaceView.getVisibility() == View.VISIBLE) {
            mSurfaceView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the surface, closes the source drawer, and after a back press releases the player and
     * abandons the audio source. A plain stop keeps the player alive for a later return.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.d(TAG, "onStop");
        if (null != mSurfaceView && mSurfaceView.getVisibility() == View.VISIBLE) {
            mSurfaceView.setVisibility(View.INVISIBLE);
        }
        if (mSourceChangeDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            LogUtils.i(TAG, "mSourceChangeDrawerLayout.isDrawerOpen(Gravity.LEFT)");
            mSourceChangeDrawerLayout.closeDrawer(Gravity.LEFT);
        }
        if (isClickBack) {
            release();
            mVideoPlayManager.abandonAudioSource();
        }
    }

    /**
     * Unregisters the receiver, the observer and the vehicle listener. The receiver and observer
     * helpers null their fields after the first unregister, so a release that already ran makes
     * these calls no-ops. When exit(true) was taken, the process is ended with System.exit.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.d(TAG, "onDestroy");
        unregisterBroadcastReceiver(this);
        unregisterMediaObserver(this);
        if (mCheckVehicleStatusSwitch) {
            unregisterVehicleStatusListener();
        }

        LogUtils.d(TAG, "exit proc flag = " + mIsExitProcFlag);
        if (mIsExitProcFlag) {
            System.exit(0);
        }
    }

    /**
     * Pauses and releases the player, clears the app's play lists, and detaches every event
     * source. The pending audio-focus request is removed first so it cannot run against a released
     * player.
     */
    private void release() {
        mVideoPlayManager.pause();
        mHandler.removeMessages(REQUEST_AUDIO_FOCUS);
        mVideoPlayManager.Release();
        mApp.reset();
        unregisterBroadcastReceiver(this);
        unregisterMediaObserver(this);
        if (mCheckVehicleStatusSwitch) {
            unregisterVehicleStatusListener();
        }
    }

    private void requestAudioSrc() {
        LogUtils.d(TAG, "requestAudioSrc onStartUp");
        if (mVideoPlayManager != null) {
            mVideoPlayManager.requestAudioSource();
        } else {
            LogUtils.d(TAG, "requestAudioSource video play manager is null!");
        }
    }

    /**
     * Rotate3dAnimation settings for the main view: depth 80, angles from 0 to 30 degrees, and a
     * duration of 250 ms.
     */
    private final static float ANIMATION_DEPTHZ_DEGREES = 80f;
    private final static float ANIMATION_START_DEGREES = 0.0f;
    private final static float ANIMATION_END_DEGREES = 30.0f;
    private final static long ANIMATION_DURATION = 250;

    /**
     * Looks up all views, including the OK dialog layout inflated once and reused by showDialog.
     * It loads the four menu animators and binds each to its menu, and it sets a placeholder seek
     * range of 100 until initPlayDuration sets the range to the video's duration.
     */
    private void initView() {
        LogUtils.d(TAG, "initView");
        mMainView = (RelativeLayout) findViewById(R.id.main_view);

        mSurfaceView = (SurfaceView) findViewById(R.id.play_view);
        mPromptTextView = (GaeiMediumTextView) mMainView.findViewById(R.id.prompt_text);

        mLeftMenu = (RelativeLayout) findViewById(R.id.left_menu);
        mSourceView = (RelativeLayout) findViewById(R.id.video_usb_source);
        mSourceBtn = (ImageView) mSourceView.findViewById(R.id.usb_image);
        mUSBTextView = (GaeiRomanTextView) mSourceView.findViewById(R.id.usb_text);

        mMenuBtn = (Button) mLeftMenu.findViewById(R.id.menu);
        mBackBtn = (Button) mLeftMenu.findViewById(R.id.back);
        playFuncMenu = (RelativeLayout) findViewById(R.id.func_control);
        mPlayBtn = (Button) playFuncMenu.findViewById(R.id.play);
        mPrevBtn = (Button) playFuncMenu.findViewById(R.id.prev);
        mNextBtn = (Button) playFuncMenu.findViewById(R.id.next);
        mPlaySeekBar = (NarrowSeekbar) playFuncMenu.findViewById(R.id.play_func_progress_bar);

        Resources resources = getResources();
        mPlaySeekBar.setNarrowSize(resources.getDimension(R.dimen.play_func_progress_bar_click_range));

        mPlayCurrentPositionTextView = (TextView) playFuncMenu.findViewById(R.id.play_menu_current_position);
        mPlayTotalDurationTextView = (TextView) playFuncMenu.findViewById(R.id.play_menu_total_duration);
        mPlayAdjustPositionTextView = (TextView) playFuncMenu.findViewById(R.id.play_menu_adjust_position);

        mSourceChangeDrawerLayout = (DrawerLayout) findViewById(R.id.source_change_drawerlayout);
        // The drawer is locked closed, so it cannot be swiped open. Only showChangeSourceLayout
        // opens it in code.
        mSourceChangeDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerAreaLayout = (RelativeLayout) mSourceChangeDrawerLayout.findViewById(R.id.drawer_area);

        mPopupWindView = LayoutInflater.from(this).inflate(R.layout.popupwnd_ok, null);

        mDialogTitle = (TextView) mPopupWindView.findViewById(R.id.title);
        mDialogMessage = (TextView) mPopupWindView.findViewById(R.id.message);
        mOkBtn = (TextView) mPopupWindView.findViewById(R.id.ok);


        mSourcePopupWindView = (LinearLayout) findViewById(R.id.source_popup);
        mSourceUSB1Image = (ImageView) mSourcePopupWindView.findViewById(R.id.usb1_image);
        mSourceUSB1Text = (GaeiRomanTextView) mSourcePopupWindView.findViewById(R.id.usb1_text);
        mSourceUSB2Image = (ImageView) mSourcePopupWindView.findViewById(R.id.usb2_image);
        mSourceUSB2Text = (GaeiRomanTextView) mSourcePopupWindView.findViewById(R.id.usb2_text);

        mLeftMenuAnimation_in = (ObjectAnimator) AnimatorInflater.loadAnimator(this, R.animator.left_menu_in_animation);
        mLeftMenuAnimation_out = (ObjectAnimator) AnimatorInflater.loadAnimator(this, R.animator.left_menu_out_animation);
        mControlMenuAnimation_in = (ObjectAnimator) AnimatorInflater.loadAnimator(this, R.animator.play_menu_in_animation);
        mControlMenuAnimation_out = (ObjectAnimator) AnimatorInflater.loadAnimator(this, R.animator.play_menu_out_animation);
        mLeftMenuAnimation_in.setTarget(mLeftMenu);
        mLeftMenuAnimation_out.setTarget(mLeftMenu);
        mControlMenuAnimation_in.setTarget(playFuncMenu);
        mControlMenuAnimation_out.setTarget(playFuncMenu);

        // Keeps the screen on while the surface is shown.
        mSurfaceView.getHolder().setKeepScreenOn(true);
        mPlaySeekBar.setMax(100);
        mPlaySeekBar.setProgress(0);

    }

    /**
     * Attaches one shared click listener to the buttons. The surface, the control bar background
     * and the drawer area use onClick to toggle the controls, and the source button gets the extra
     * touch listener for its pressed look.
     */
    private void initControlListener() {
        LogUtils.d(TAG, "initControlListener");

        mMenuBtn.setOnClickListener(btnListener);
        mBackBtn.setOnClickListener(btnListener);
        mPlayBtn.setOnClickListener(btnListener);
        mPrevBtn.setOnClickListener(btnListener);
        mNextBtn.setOnClickListener(btnListener);
        mOkBtn.setOnClickListener(btnListener);
        mSourceBtn.setOnClickListener(btnListener);
        mPlaySeekBar.setOnSeekBarChangeListener(seekBarListener);
        mSurfaceView.setOnClickListener(this);
        playFuncMenu.setOnClickListener(this);
        mSourceUSB1Image.setOnClickListener(btnListener);
        mSourceUSB2Image.setOnClickListener(btnListener);
        mSourceBtn.setOnTouchListener(btnTouchListener);
        mDrawerAreaLayout.setOnClickListener(this);
        // Counts a press only when ACTION_DOWN lands inside the band that leaves out the
        // click-range margin at the top and bottom. For example, with a 20 px margin on an 80 px
        // tall bar, y from 20 to 60 counts. ACTION_UP anywhere clears the flag, and returning
        // false keeps normal SeekBar handling.
        mPlaySeekBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Rect rect = new Rect();
                mPlaySeekBar.getHitRect(rect);
                Resources resources = getResources();
                if (event.getY() >= resources.getDimension(R.dimen.play_func_progress_bar_click_range) &&
                        event.getY() <= (rect.height() - resources.getDimension(R.dimen.play_func_progress_bar_click_range)) &&
                        MotionEvent.ACTION_DOWN == event.getAction()) {
                    LogUtils.i(TAG, "event.getAction() == ACTION_DOWN");
                    mIsSeekBarOnTouch = true;
                    mPlaySeekBar.setSelected(true);
                }
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    LogUtils.i(TAG, "event.getAction() == ACTION_UP");
                    mIsSeekBarOnTouch = false;
                    mPlaySeekBar.setSelected(false);
                }
                return false;
            }
        });

        mSourceChangeDrawerLayout.setDrawerListener(new DrawerLayout
                .SimpleDrawerListener() {

            @Override
            public void onDrawerClosed(View drawerView) {
                LogUtils.d(TAG, "onDrawerClosed");
                super.onDrawerClosed(drawerView);
                mSourceBtn.setSelected(false);
                mUSBTextView.setTextColor(0xFFFFFFFF);
                setAutoHideControlBar();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        });
    }

    /**
     * Each prompt view keeps the controls visible: it removes the hide timer, and
     * setAutoHideControlBar will not re-arm it while the prompt is visible. It hides the menu and
     * records its index in mLastShowStatus so resetLastStatusToPlay can restore it after a vehicle
     * ban.
     */
    private void setViewNoDevices() {
        LogUtils.d(TAG, "setViewNoDevices");
        mHandler.removeMessages(AUTO_HIDE_CONTROL_BAR);
        setShowControlView(true);
        mPromptTextView.setVisibility(View.VISIBLE);
        mPromptTextView.setText(getString(R.string.no_devices_prompt));

        mMenuBtn.setVisibility(View.INVISIBLE);
        mSourceView.setVisibility(View.INVISIBLE);
        mIsDefaultPlayFlag = true;
        mLastShowStatus = 1;

    }

    private void setViewVideoFileScanning() {
        LogUtils.d(TAG, "setViewVideoFileScanning");
        mHandler.removeMessages(AUTO_HIDE_CONTROL_BAR);
        setShowControlView(true);
        mPromptTextView.setVisibility(View.VISIBLE);
        mPromptTextView.setText(getString(R.string.video_file_scanning_prompt));

        mMenuBtn.setVisibility(View.INVISIBLE);
        mSourceView.setVisibility(View.INVISIBLE);
        mIsDefaultPlayFlag = true;
        mLastShowStatus = 2;
    }

    /**
     * Unlike the other prompts, this one keeps the source button visible, so the user can switch
     * to the other disk when this one has no videos.
     */
    private void setViewNoVideoFile() {
        LogUtils.d(TAG, "setViewNoVideoFile");
        mHandler.removeMessages(AUTO_HIDE_CONTROL_BAR);
        setShowControlView(true);
        mPromptTextView.setVisibility(View.VISIBLE);
        mPromptTextView.setText(getString(R.string.no_video_file_prompt));

        mSourceView.setVisibility(View.VISIBLE);
        setCurrentSourceShowText();
        mMenuBtn.setVisibility(View.INVISIBLE);
        mIsDefaultPlayFlag = true;
        mLastShowStatus = 3;
    }

    /**
     * Shows the banned prompt over the current state without changing mLastShowStatus. The
     * framework is notified only when the app holds audio focus.
     */
    private void setVehicleBannedPlayView() {
        LogUtils.d(TAG, "setVehicleBannedPlayView");
        mHandler.removeMessages(AUTO_HIDE_CONTROL_BAR);
        setShowControlView(true);
        mPromptTextView.setVisibility(View.VISIBLE);
        mPromptTextView.setText(getString(R.string.video_playing_banned));

        mMenuBtn.setVisibility(View.INVISIBLE);
        mSourceView.setVisibility(View.INVISIBLE);
        LogUtils.d(TAG, "mVideoPlayManager.getAudioFocusStatus()-->" + mVideoPlayManager.getAudioFocusStatus());

        if (mVideoPlayManager.getAudioFocusStatus()) {

            mVideoPlayManager.notifyFwVideoTitle(getString(R.string.video_playing_banned));
            mVideoPlayManager.notifyFwVideoTime(0, 0);
            mVideoPlayManager.notifyFwVideoPlayStatus(false);
        }
    }

    private void setPlayView() {
        setPlayView(true);
    }

    /**
     * Shows the playing layout. Passing false keeps mLastShowStatus, which lets
     * disposeVehicleStatusChange redraw the layout without losing the prompt state that
     * resetLastStatusToPlay later restores. The player is told the current vehicle permission in
     * both branches.
     */
    private void setPlayView(boolean bChangeStatus) {
        LogUtils.d(TAG, "setPlayView");
        mSourceView.setVisibility(View.VISIBLE);
        if (mCurrentUSBPort == Parameter.USB_1_PORT) {
            mUSBTextView.setText(getString(R.string.usb1));
        } else {
            mUSBTextView.setText(getString(R.string.usb2));
        }
        mPromptTextView.setVisibility(View.INVISIBLE);
        mMenuBtn.setVisibility(View.VISIBLE);

        if (bChangeStatus) {
            mLastShowStatus = 0;
        }
        if (!mIsVehicleCanPlayVideoFlag) {
            setVehicleBannedPlayView();
            if (mVideoPlayManager != null) {
                mVideoPlayManager.setVehicleCanPlay(mIsVehicleCanPlayVideoFlag);
            }
        } else {
            if (mVideoPlayManager != null) {
                mVideoPlayManager.setVehicleCanPlay(mIsVehicleCanPlayVideoFlag);
            }

        }
    }

    /**
     * With a single-port vehicle the label reads USB; otherwise it names the current port.
     */
    private void setCurrentSourceShowText() {
        LogUtils.d(TAG, "setCurrentSourceShowText");
        if (mVehicleUSBPortCount == 1) {
            mUSBTextView.setText(getString(R.string.usb));
        } else if (mCurrentUSBPort == Parameter.USB_1_PORT) {
            mUSBTextView.setText(getString(R.string.usb1));
        } else {
            mUSBTextView.setText(getString(R.string.usb2));
        }

    }


    /**
     * Toggles the controls for taps on the video surface, the control bar background or the drawer
     * area. The tap is ignored while a prompt is shown, while the drawer is open, or within 300 ms
     * of the last accepted press.
     */
    @Override
    public void onClick(View v) {
        LogUtils.i(TAG, "onClick()" + v);
        if (mPromptTextView != null && mPromptTextView.getVisibility() == View.VISIBLE) {
            LogUtils.d(TAG, "mPromptTextView is show");
            return;
        }
        if (mSourceChangeDrawerLayout != null && mSourceChangeDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            LogUtils.d(TAG, "mSourceChangeDrawerLayout is show");
            return;
        }

        long curTime = SystemClock.elapsedRealtime();
        if (curTime - mLastKeyTouchTime < DOUBLE_KEY_RESPONSE_INTERVAL) {
            LogUtils.d(TAG, "time out cur = " + curTime + " last=" + mLastKeyTouchTime);
            return;
        }

        mLastKeyTouchTime = SystemClock.elapsedRealtime();
        if (mIsShowLeftMenuAndControlMenuFlag) {
            setShowControlView(false);
        } else {
            setShowControlView(true);
            setAutoHideControlBar();
        }
    }

    /**
     * When the drawer is open, this only closes it, even if showing was requested. Otherwise it
     * animates in or out only when the state actually changes, and the seek bar's clickability
     * follows the visibility.
     */
    private void setShowControlView(boolean isShow) {
        LogUtils.i(TAG, "setShowControlView()" + isShow + "mIsShowLeftMenuAndControlMenuFlag-->" + mIsShowLeftMenuAndControlMenuFlag);
        if (mSourceChangeDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            LogUtils.i(TAG, "mSourceChangeDrawerLayout.isDrawerOpen(Gravity.LEFT)");
            mSourceChangeDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            if (isShow && !mIsShowLeftMenuAndControlMenuFlag) {
                mIsShowLeftMenuAndControlMenuFlag = true;
                setControlClickable(true);
                mLeftMenuAnimation_in.start();
                mControlMenuAnimation_in.start();
            } else if (!isShow && mIsShowLeftMenuAndControlMenuFlag) {
                mIsShowLeftMenuAndControlMenuFlag = false;
                setControlClickable(false);
                mLeftMenuAnimation_out.start();
                mControlMenuAnimation_out.start();

            }
        }
    }

    /**
     * Clearing the pressed state drops any highlight left from a touch when the bar is hidden.
     */
    private void setControlClickable(boolean bClickable) {
        LogUtils.d(TAG, "setControlClickable");
        mPlaySeekBar.setPressed(false);
        mPlaySeekBar.setClickable(bClickable);
    }

    /**
     * Arms a single 5000 ms hide, replacing any earlier one, only while the controls are shown and
     * no prompt is visible. Any seek adjustment in progress is ended either way.
     */
    private void setAutoHideControlBar() {

        LogUtils.d(TAG, "setAutoHideControlBar flag=" + mIsShowLeftMenuAndControlMenuFlag);
        if (mPromptTextView == null) {
            return;
        }
        if (mIsShowLeftMenuAndControlMenuFlag && (mPromptTextView.getVisibility() != View.VISIBLE)) {
            mHandler.removeMessages(AUTO_HIDE_CONTROL_BAR);
            mHandler.sendEmptyMessageDelayed(AUTO_HIDE_CONTROL_BAR, mHideControlViewInterval);
        }
        resetAdjustSeekBar();
    }

    /**
     * Ends an unfinished drag without seeking. Turning focusable off and on again drops any focus
     * the bar held, and the label hides 200 ms later.
     */
    private void resetAdjustSeekBar() {
        if (mIsCanAdjustSeekBarFlag) {
            mPlaySeekBar.setPressed(false);
            mPlaySeekBar.setFocusable(false);
            mPlaySeekBar.setFocusable(true);
            mHandler.sendEmptyMessageDelayed(HIDE_ADJUST_VIEW, mHideAdjustViewInterval);
            mIsCanAdjustSeekBarFlag = false;
        }
    }

    /**
     * Closes the drawer and schedules the switch for a known port after
     * DELAY_DISPOSE_BUTTON_EVENT_INTERVAL. Any other port value only closes the drawer.
     */
    private void dismissDrawer(int port) {
        LogUtils.i(TAG, "dismissDrawer()-->" + port);
        if (mSourceChangeDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mSourceChangeDrawerLayout.closeDrawer(Gravity.LEFT);
        }


        if (port == Parameter.USB_1_PORT) {
            mHandler.sendEmptyMessageDelayed(DELAY_CHANGE_SOURCE_DISPOSE_USB1, Parameter.DELAY_DISPOSE_BUTTON_EVENT_INTERVAL);
        }
        if (port == Parameter.USB_2_PORT) {
            mHandler.sendEmptyMessageDelayed(DELAY_CHANGE_SOURCE_DISPOSE_USB2, Parameter.DELAY_DISPOSE_BUTTON_EVENT_INTERVAL);
        }

    }

    /**
     * Switches playback between two mounted disks. Choosing the current port only resumes a paused
     * player. Choosing the other port stores the leaving file and position, moves the root path,
     * stops and clears the lists, then either resumes that port's remembered file or falls back to
     * a scan. With fewer than two ports or disks it does nothing.
     */
    private void changeSourceDispose(int port) {
        LogUtils.d(TAG, "changeSourceDispose：usb port=" + port);
        synchronized (mSurfaceView) {
            dialogDismiss(mPopupWindow);
        }

        if (mVehicleUSBPortCount >= 2 && mCurrentUSBCount >= 2) {
            if (port == mCurrentUSBPort) {
                LogUtils.d(TAG, "changeSourceDispose:no change....");
                if (mVideoPlayManager.isInit() && !mVideoPlayManager.isPlay()) {
                    play();
                }
            } else {
                LogUtils.d(TAG, "changeSourceDispose:to change....");
                // Swaps the per-port resume points. For example, file A playing on USB1 at 40000
                // ms while B was last played on USB2 at 10000 ms: switching to USB2 queues B at
                // 10000 and keeps A at 40000, ready for the switch back.
                mCurNeedToPlayFileName = mLastDevicesPlayFileName;
                mCurNeedToPlayPosition = mLastDevicePlayPosition;
                mLastDevicesPlayFileName = mApp.getCurPlayPath();
                mLastDevicePlayPosition = mVideoPlayManager.getCurrentPosition();
                mCurrentUSBPort = port;
                setCurrentSourceShowText();

                // The root path must change before stop, the file count and the scan, because
                // those read Parameter.ROOT_FILE_PATH.
                Parameter.changeRootFilePath(mCurrentUSBPort);
                stop();
                mApp.reset();

                // When no usable file was remembered for the target port, the else branch shows a
                // prompt based on the scan state and starts a full scan whose first result plays.
                if (mCurNeedToPlayFileName != null && checkFileExist(mCurNeedToPlayFileName)) {
                    if (mRememberPlayList == null) {
                        mRememberPlayList = new ArrayList<MediaFolderAndFileItem>();
                    }
                    mRememberPlayList.clear();
                    mIsDefaultPlayFlag = false;
                    File file = new File(mCurNeedToPlayFileName);
                    MediaFolderAndFileItem item = new MediaFolderAndFileItem();
                    item.setName(file.getName());
                    item.setPath(file.getPath());
                    // Display name is the file name without its last extension, for example
                    // "trip.mp4" gives "trip".
                    int index = file.getName().lastIndexOf('.');
                    String tmpName = file.getName().substring(0, index);
                    item.setDisplayName(tmpName);
                    item.setType(Parameter.VIDEO);
                    mRememberPlayList.add(item);
                    // The position is saved first, because DELAY_START_PLAYER reads it back from
                    // SettingBackup through getRememberPosition.
                    setRememberPosition(mCurNeedToPlayPosition);
                    mHandler.sendEmptyMessageDelayed(DELAY_START_PLAYER, 10);
                    mVideoPlayManager.setResumeAutoPlay(mIsVehicleCanPlayVideoFlag);
                    setPlayView();
                } else {
                    mIsDefaultPlayFlag = true;
                    int scanstatus = Settings.Global.getInt(getContentResolver(), "media_scan_state", MEDIA_SCAN_STATE_NONE);
                    if (scanstatus == MEDIA_SCAN_STATE_SCANNING) {
                        LogUtils.i(TAG, "MEDIA_SCAN_STATE_SCANNING");
                        setViewVideoFileScanning();
                        mHandler.postDelayed(mSetScanningRunnable, mScanningTime);
                    } else if (scanstatus == MEDIA_SCAN_STATE_NONE) {

                        LogUtils.i(TAG, "Parameter.ROOT_FILE_PATH-->" + Parameter.ROOT_FILE_PATH);
                        int count = getVideoFileCount(Parameter.ROOT_FILE_PATH);
                        LogUtils.d(TAG, "videoFileTest vCount = " + count);
                        if (count <= 0) {
                            if (mSurfaceView.getVisibility() == View.VISIBLE) {
                                mSurfaceView.setVisibility(View.GONE);
                            }
                            setViewNoVideoFile();
                            if (mSurfaceView.getVisibility() == View.GONE) {
                                mSurfaceView.setVisibility(View.VISIBLE);
                            }
                        }

                    }
                    startBackgroundScan(Parameter.ROOT_FILE_PATH);
                }
            }
        } else {
            LogUtils.d(TAG, "changeSourceDispose:unsupport change usb source...  ");
        }
    }

    /**
     * Full exit: finishes the activity, releases at once, and makes onDestroy end the process.
     */
    private void exit() {
        exit(true);
    }

    private void exit(boolean bExit) {
        LogUtils.i(TAG, "exit()");
        // Raised first, so that completion and media-store events arriving during the exit do not
        // start anything.
        mIsExitAppFlag = true;
        hideDialog();
        if (mIsBackgroundScanningFlag && null != mScanVideoListTask) {
            mScanVideoListTask.cancel(true);
        }
        Intent mHomeIntent = new Intent();
        mHomeIntent.setAction(Intent.ACTION_MAIN);
        mHomeIntent.addCategory(Intent.CATEGORY_HOME);
        mHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The home screen is launched only while this activity is in the foreground; a paused
        // activity only finishes.
        if (!mIsActivityPauseFlag) {
            startActivity(mHomeIntent);
        }
        finish();

        // With bExit false (the back button), nothing is released here; onStop does it once the
        // activity is hidden.
        mIsExitProcFlag = bExit;
        if (mIsExitProcFlag) {
            release();
        }
    }

    private void hideDialog() {
        // Dialog creation and dismissal all synchronise on mSurfaceView, so they share one lock.
        synchronized (mSurfaceView) {
            dialogDismiss(mPopupWindow);
        }
    }

    private void dialogDismiss(PopupWindow popupWindow) {
        // No dismissal while finishing.
        if (isFinishing()) {
            return;
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Returns whether more than the interval has passed since the last press, and can record now
     * as the new press. For example, with a last press at 1000 ms, now at 1250 and an interval of
     * 300, it returns false.
     */
    private boolean checkLastTouchInterval(boolean nUpdate) {
        return checkLastTouchInterval(DOUBLE_KEY_RESPONSE_INTERVAL, nUpdate);
    }

    private boolean checkLastTouchInterval(int interval, boolean nUpdate) {
        boolean bResult = false;
        long curTime = SystemClock.elapsedRealtime();
        if (curTime - mLastKeyTouchTime > interval) {
            bResult = true;
        }
        if (nUpdate) {
            mLastKeyTouchTime = curTime;
        }
        return bResult;
    }

    /**
     * Opens the file list at most once until onActivityResult clears the flag. It pauses playback
     * first, and when the rotate flag is set it runs the tilt animation and delays the launch by
     * 80 ms so the animation can start.
     */
    private void startFolderListActivity() {
        if (!isShowOtherActivityFlag) {
            isShowOtherActivityFlag = true;
            if (mVideoPlayManager.isPlay()) {
                pause();
            }
            int delay = 0;
            if (mIsStartRotateAnimationFlag) {
                startReverseAnimation(mMainView, ANIMATION_START_DEGREES, ANIMATION_END_DEGREES, true);
                delay = 80;
            }

            mHandler.removeMessages(DELAY_START_FOLDER_ACTIVITY);
            mHandler.sendEmptyMessageDelayed(DELAY_START_FOLDER_ACTIVITY, delay);
        }

    }

    /**
     * Pivots the 3D rotation at the view's horizontal centre and bottom edge. Only the
     * forward-exit call, where reverse is false, gets the listener that clears the animation when
     * it ends.
     */
    private void startReverseAnimation(View v, float fromDegrees, float toDegrees, boolean reverse) {
        LogUtils.d("Rotate3dAnimation", "*********startReverseAnimation*********");
        final float x = v.getWidth() / 2.0f;
        final float y = v.getHeight();

        v.clearAnimation();
        Rotate3dAnimation rotation = new Rotate3dAnimation(fromDegrees, toDegrees, x, y, ANIMATION_DEPTHZ_DEGREES, reverse);
        rotation.setDuration(ANIMATION_DURATION);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        if (!reverse)
            rotation.setAnimationListener(mAnimationListenerExit);
        v.startAnimation(rotation);
    }

    /**
     * Shows the shared error dialog only while the activity is resumed and playing is allowed. Any
     * earlier dialog is closed first, and TIMEOUT_AUTO_OK is scheduled even when the activity is
     * finishing and nothing was shown.
     */
    private void showDialog(View v, String title, String msg) {
        LogUtils.i(TAG, "showDialog:title:" + title + "msg:" + msg);
        if (mIsCanShowDialogFlag && mIsVehicleCanPlayVideoFlag) {
            synchronized (mSurfaceView) {
                dialogDismiss(mPopupWindow);
                mDialogTitle.setText(title);
                mDialogMessage.setText(msg);
                if (!isFinishing()) {
                    mPopupWindow = new PopupWindow(mPopupWindView,
                            (int) getResources().getDimension(R.dimen.popwnd_width),
                            (int) getResources().getDimension(R.dimen.popwnd_height), true);
                    mPopupWindow.setTouchable(true);
                    mPopupWindow.setFocusable(true);

                    mPopupWindow.showAtLocation(v, Gravity.NO_GRAVITY,
                            (int) getResources().getDimension(R.dimen.popwnd_x),
                            (int) getResources().getDimension(R.dimen.popwnd_y));
                }
            }
            mHandler.sendEmptyMessageDelayed(TIMEOUT_AUTO_OK, mAutoHideDialogTimeInterval);
        }
    }

    /**
     * Refreshes the disk count, then opens the drawer only when two disks are present on a
     * two-port vehicle and no dialog is showing. The return value tells the caller whether to keep
     * the control bar pinned.
     */
    private boolean showChangeSourceDialog() {
        boolean shown = false;
        LogUtils.i(TAG, "showChangeSourceDialog()");
        usbMount();
        if (mCurrentUSBCount < 2 || mVehicleUSBPortCount < 2) {
            LogUtils.i(TAG, "mCurrentUSBCount < 2 || mVehicleUSBPortCount < 2");
        } else if (mPopupWindow != null && mPopupWindow.isShowing()) {
            LogUtils.i(TAG, "mPopupWindow != null && mPopupWindow.isShowing()");
        } else {
            showChangeSourceLayout();
            shown = true;
        }
        return shown;
    }

    private boolean showChangeSourceLayout() {
        LogUtils.d(TAG, "showChangeSourceLayout");
        if (mSourceChangeDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            LogUtils.i(TAG, "mSourceChangeDrawerLayout.isDrawerOpen(Gravity.LEFT)");
            mSourceChangeDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            LogUtils.i(TAG, "mSourceChangeDrawerLayout.isDrawerClose(Gravity.LEFT)");
            // Opening the drawer highlights the source button and marks the current port inside
            // the drawer.
            mSourceBtn.setSelected(true);
            mUSBTextView.setTextColor(getResources().getColor(R.color.icon_select_color));
            mSourceChangeDrawerLayout.openDrawer(Gravity.LEFT);
            setCurrentSourceSelect(mCurrentUSBPort);
        }
        return true;
    }

    private void setCurrentSourceSelect(int curport) {
        LogUtils.i(TAG, "setCurrentSourceSelect()" + curport);
        if (curport == Parameter.USB_1_PORT) {
            mSourceUSB1Image.setImageResource(R.drawable.popup_source_usb_selected);
            mSourceUSB1Text.setTextColor(getResources().getColor(R.color.icon_select_color));
            mSourceUSB2Image.setImageResource(R.drawable.popup_source_usb);
            mSourceUSB2Text.setTextColor(0xFFFFFFFF);
        }
        if (curport == Parameter.USB_2_PORT) {
            mSourceUSB2Image.setImageResource(R.drawable.popup_source_usb_selected);
            mSourceUSB2Text.setTextColor(getResources().getColor(R.color.icon_select_color));
            mSourceUSB1Image.setImageResource(R.drawable.popup_source_usb);
            mSourceUSB1Text.setTextColor(0xFFFFFFFF);
        }
    }

    /**
     * Shows the unmounted notice with an exit button and schedules TIMEOUT_AUTO_EXIT after 3000
     * ms, so the app leaves even when the user does nothing; the exit button removes that timer
     * first. Unlike showDialog, it ignores mIsCanShowDialogFlag and the vehicle flag.
     */
    private void showExitDialog(View v, String msg) {

        View view = LayoutInflater.from(this).inflate(R.layout.popupwnd_exit, null);
        TextView tvMsg = (TextView) view.findViewById(R.id.message);
        if (!msg.isEmpty()) {
            tvMsg.setText(msg);
        }
        TextView exitBtn = (TextView) view.findViewById(R.id.exit);
        exitBtn.setOnClickListener(btnListener);

        synchronized (mSurfaceView) {
            if (!isFinishing()) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }

                mPopupWindow = new PopupWindow(view,
                        (int) getResources().getDimension(R.dimen.popwnd_width),
                        (int) getResources().getDimension(R.dimen.popwnd_height), true);
                mPopupWindow.setTouchable(true);
                mPopupWindow.setFocusable(true);

                mPopupWindow.showAtLocation(v, Gravity.NO_GRAVITY,
                        (int) getResources().getDimension(R.dimen.popwnd_x),
                        (int) getResources().getDimension(R.dimen.popwnd_y));
            }
        }
        mHandler.sendEmptyMessageDelayed(TIMEOUT_AUTO_EXIT, mAutoHideDialogTimeInterval);
    }

    private void initPlayDuration() {
        initPlayDuration(0);
    }

    /**
     * Sets the total-time label and the seek range from the player's duration. A negative
     * progress, as passed by AutoPlay, skips resetting the thumb and the framework notifications.
     */
    private void initPlayDuration(int progress) {
        LogUtils.i(TAG, "initPlayDuration-->" + progress);
        String tmpStr = millisecondConvertString(mVideoPlayManager.getDuration());
        mPlayTotalDurationTextView.setText(tmpStr);
        mPlaySeekBar.setMax(mVideoPlayManager.getDuration());
        if (progress >= 0) {
            mPlaySeekBar.setProgress(progress);
            mVideoPlayManager.notifyFwVideoTitle(mVideoPlayManager.getCurrentMovieName());
            mVideoPlayManager.notifyFwVideoTime(mVideoPlayManager.getCurrentPosition(), mVideoPlayManager.getDuration());
            mVideoPlayManager.notifyFwVideoPlayStatus(mVideoPlayManager.isPlay());
        }
    }

    /**
     * Driven each second by UPDATE_SEEKBAR and after seeks or pauses. A negative position from the
     * player leaves the views unchanged.
     */
    private void updateCurrentPosition() {
        int curVal = mVideoPlayManager.getCurrentPosition();
        int total = mVideoPlayManager.getDuration();
        LogUtils.i(TAG, "curVal-->" + curVal);
        if (curVal < 0) {
            LogUtils.d(TAG, "updateCurrentPosition curVal = " + curVal);
        } else {
            String tmpStr = millisecondConvertString(curVal);
            LogUtils.d(TAG, "position =" + curVal + " max = " + mPlaySeekBar.getMax() + " mIsCanAdjustSeekBarFlag = " + mIsCanAdjustSeekBarFlag + " showtext = " + tmpStr);
            mPlayCurrentPositionTextView.setText(tmpStr);
            // The framework time is sent only while playing is allowed, so the banned banner's
            // zero time set elsewhere is not overwritten.
            if (mIsVehicleCanPlayVideoFlag) {
                mVideoPlayManager.notifyFwVideoTime(curVal, total);
            }
            if (!mIsCanAdjustSeekBarFlag) {
                mPlaySeekBar.setProgress(curVal);
            }
        }
    }

    private void resetCurrentPosition() {
        int curVal = 0;
        String tmpStr = millisecondConvertString(curVal);
        mPlayCurrentPositionTextView.setText(tmpStr);
        if (!mIsCanAdjustSeekBarFlag) {
            mPlaySeekBar.setProgress(curVal);
        }
    }

    /**
     * Saves the current position and re-arms the next save in 5000 ms while the update loop runs.
     * It therefore keeps itself repeating until stopUpdateSeekBar clears the flag and removes the
     * message.
     */
    private void updateSavePlayPosition() {
        int curVal = mVideoPlayManager.getCurrentPosition();
        LogUtils.d(TAG, "updateSavePlayPosition  curVal = " + curVal);

        if (curVal >= 0) {
            if (!setRememberPosition(curVal)) {
                LogUtils.d(TAG, "save play position failed");
            }
            mHandler.removeMessages(SAVE_PLAY_POSITION);
            if (mIsStartUpdateSeekBarFlag) {
                mHandler.sendEmptyMessageDelayed(SAVE_PLAY_POSITION, mSavePlayPositionTimeInterval);
            }
        }
    }

    /**
     * Removes the erroring file from the player's list and resets the player. It then plays the
     * next file, or, when the list is now empty, just stops the control-bar timer.
     */
    private void fileErrorDispose() {
        LogUtils.d(TAG, "fileErrorDispose");
        mVideoPlayManager.removeErrorFile();
        mVideoPlayManager.resetMediaPlayer();
        if (mVideoPlayManager.getPlayListCount() <= 0) {
            mHandler.removeMessages(AUTO_HIDE_CONTROL_BAR);
        } else {
            next();
        }
    }

    /**
     * Handles the file list closing. OK turns auto-resume on and loads the app's current list and
     * index into the player, CANCEL changes nothing, and EXIT leaves the app. For any request code
     * the launch guard is cleared and the hide timer restarted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == mFileListActivityRequestCode) {
            LogUtils.d(TAG, "onActivityResult filelist finshed");
            if (mIsStartRotateAnimationFlag) {
                mHandler.removeMessages(PLAY_ROTATE_EXIT_ANIMATION);
                mHandler.sendEmptyMessageDelayed(PLAY_ROTATE_EXIT_ANIMATION, 100);
            }
            if (mSourceChangeDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mSourceChangeDrawerLayout.closeDrawer(Gravity.LEFT);
            }
            if (resultCode == Parameter.OK) {
                LogUtils.d(TAG, "OK.................................");
                mVideoPlayManager.setResumeAutoPlay(true);
                mVideoPlayManager.setPlayList(mApp.getCurrentPlayList(), mApp.getCurrentPlayIndex());


            }
            if (resultCode == Parameter.CANCEL) {
                LogUtils.d(TAG, "cancel.................................");
            }
            if (resultCode == Parameter.EXIT) {
                LogUtils.d(TAG, "EXIT.................................");
                exit();
            }

        }
        isShowOtherActivityFlag = false;
        setAutoHideControlBar();
    }


    /**
     * Toggles playback on an initialised player. A pause turns auto-resume off, so a regained
     * audio focus will not restart it. A successful start turns auto-resume on, swaps the button
     * icon, starts the seek-bar loop and updates the framework title, time and status.
     */
    private void play() {

        if (mVideoPlayManager.isInit()) {
            if (mVideoPlayManager.isPlay()) {

                pause();
                mVideoPlayManager.setResumeAutoPlay(false);
            } else {
                LogUtils.d(TAG, "play");
                mVideoPlayManager.setResumeAutoPlay(true);
                int result = mVideoPlayManager.play();
                if (result == VideoPlayerManager.RESULT_OK) {
                    mPlayBtn.setBackgroundResource(R.drawable.video_play_btn_pause);
                    if (!mIsStartUpdateSeekBarFlag) {
                        startUpdateSeekBar();
                    }

                    mVideoPlayManager.notifyFwVideoTitle(mVideoPlayManager.getCurrentMovieName());
                    mVideoPlayManager.notifyFwVideoTime(mVideoPlayManager.getCurrentPosition(), mVideoPlayManager.getDuration());
                    mVideoPlayManager.notifyFwVideoPlayStatus(mVideoPlayManager.isPlay());

                }
                LogUtils.d(TAG, "play result = " + result);
            }
            setAutoHideControlBar();
        }
    }

    /**
     * Stops a playing player, or just resets the button icon for one that is not playing, and
     * always ends the seek-bar loop and the periodic save.
     */
    private void stop() {
        LogUtils.d(TAG, "stop()");
        if (mVideoPlayManager.isInit()) {
            if (mVideoPlayManager.isPlay()) {
                mVideoPlayManager.stop();
            } else {
                mPlayBtn.setBackgroundResource(R.drawable.video_play_btn_play);
            }
        }
        stopUpdateSeekBar();
    }

    /**
     * Stops the position loop before pausing, then shows the paused position and icon. Unlike
     * play(), it leaves the auto-resume flag alone.
     */
    private void pause() {
        LogUtils.d(TAG, "pause");
        if (mIsStartUpdateSeekBarFlag) {
            stopUpdateSeekBar();
        }
        mVideoPlayManager.pause();
        updateCurrentPosition();
        mPlayBtn.setBackgroundResource(R.drawable.video_play_btn_play);
        setAutoHideControlBar();
    }

    /**
     * Implements the restart-or-previous rule. Past 3000 ms of progress it seeks to 0, turns
     * auto-resume on and plays if paused. Otherwise it asks the player for the prior file, and on
     * success refreshes the duration, the loop and the hide timer.
     */
    private void prev() {

        LogUtils.d(TAG, "prev() ");
        resetAdjustSeekBar();
        if (!checkCanPlayPrev()) {
            LogUtils.i(TAG, "!checkCanPlayPrev()");
            if (mVideoPlayManager.isInit()) {
                LogUtils.i(TAG, "mVideoPlayManager.isInit()");
                // Past the switch point: restart the current file instead of going back
                mPlaySeekBar.setProgress(0);
                // The seek uses the progress just set, so the player and the bar both start from
                // 0.
                mVideoPlayManager.setPosition(mPlaySeekBar.getProgress());
                updateCurrentPosition();
                mVideoPlayManager.setResumeAutoPlay(true);
                if (!mVideoPlayManager.isPlay()) {
                    play();
                }
                mVideoPlayManager.notifyFwVideoPlayStatus(true);
                mVideoPlayManager.notifyFwVideoTime(mVideoPlayManager.getCurrentPosition(), mVideoPlayManager.getDuration());
                mVideoPlayManager.notifyFwVideoTitle(mVideoPlayManager.getCurrentMovieName());
            }
            return;
        }
        mVideoPlayManager.setResumeAutoPlay(true);
        int nRet = mVideoPlayManager.playPrev();
        boolean result = onPlayResultCode(nRet);
        if (!result) {
            initPlayDuration();
            if (!mIsStartUpdateSeekBarFlag) {
                startUpdateSeekBar();
            }
            setAutoHideControlBar();
        }
    }

    /**
     * Uses the seek bar's progress rather than the player's position, so the decision follows the
     * value the user sees.
     */
    private boolean checkCanPlayPrev() {

        int cur = mPlaySeekBar.getProgress();
        LogUtils.i(TAG, "cur-->" + cur);
        LogUtils.i(TAG, "media-->" + mVideoPlayManager.getCurrentPosition());
        LogUtils.i(TAG, "checkCanPlayPrev()-->" + (cur <= mPlayPrevSwitchVal));
        return cur <= mPlayPrevSwitchVal;
    }

    /**
     * Advances the list. On success the time label and thumb go back to 0 before the new duration
     * is shown. On a handled error the caller's UI steps are skipped.
     */
    private void next() {
        LogUtils.d(TAG, "next() ");
        resetAdjustSeekBar();
        mVideoPlayManager.setResumeAutoPlay(true);
        int nRet = mVideoPlayManager.playNext();
        boolean result = onPlayResultCode(nRet);
        if (!result) {
            resetCurrentPosition();
            initPlayDuration();
            if (!mIsStartUpdateSeekBarFlag) {
                startUpdateSeekBar();
            }
            setAutoHideControlBar();
        }
    }

    // Returns true when the result code is an error that has been handled here
    private boolean onPlayResultCode(int resCode) {
        LogUtils.i(TAG, "onPlayResultCode()" + resCode);
        boolean result = true;
        // Audio-request failure counts as handled with no action, an empty list triggers a list
        // rebuild, and any other negative code shows the error dialog naming the current file.
        // Zero or positive codes return false so the caller continues.
        switch (resCode) {
            case VideoPlayerManager.RESULT_ERROR_REQUEST_AUDIO_FAILED:
                break;
            case VideoPlayerManager.RESULT_ERROR_LIST_EMPTY:
                mHandler.removeMessages(RESET_VIDEO_FILE_LIST);
                mHandler.sendEmptyMessage(RESET_VIDEO_FILE_LIST);
                break;
            default:
                if (resCode < 0) {
                    showDialog(mSurfaceView, getString(R.string.video_file_error_title), getString(R.string.video_file_error_message) + mVideoPlayManager.getCurrentMovieName());

                } else {
                    result = false;
                }
                break;
        }
        return result;
    }


    /**
     * Self-rescheduling tick. Each run sends UPDATE_SEEKBAR and re-posts itself to mHandler one
     * second later while the flag holds. The first run is started on a new thread by
     * startUpdateSeekBar, and later runs happen on the main looper.
     */
    class UpdateSeekBar implements Runnable {

        @Override
        public void run() {
            LogUtils.i(TAG, "UpdateSeekBar-->" + mIsStartUpdateSeekBarFlag);
            mHandler.sendEmptyMessage(UPDATE_SEEKBAR);
            if (mIsStartUpdateSeekBarFlag) {
                mHandler.postDelayed(mUpdateSeekBar, 1000);
            } else {
                LogUtils.d(TAG, "mIsStartUpdateSeekBarFlag = " + mIsStartUpdateSeekBarFlag);
            }
        }

    }

    /**
     * Handles media and zoom keys on release. While a prompt is visible they are consumed with no
     * action. While a dialog is open they only record the time and return false. Next and previous
     * need 300 ms since the last press; play/pause toggles without that check.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        long curTime = SystemClock.elapsedRealtime();

        LogUtils.i(TAG, "onKeyUp" + keyCode + event + "event");
        boolean iResult;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_ZOOM_IN:
            case KeyEvent.KEYCODE_ZOOM_OUT:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (mPromptTextView.getVisibility() != View.VISIBLE) {
                    if (mPopupWindow != null && mPopupWindow.isShowing()) {
                        mLastKeyTouchTime = SystemClock.elapsedRealtime();
                        return false;
                    }

                    if ((keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_ZOOM_IN) && curTime - mLastKeyTouchTime > DOUBLE_KEY_RESPONSE_INTERVAL) {
                        next();
                    }
                    if ((keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_ZOOM_OUT) && curTime - mLastKeyTouchTime > DOUBLE_KEY_RESPONSE_INTERVAL) {
                        prev();
                    }
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        if (mVideoPlayManager.isPlay()) {
                            pause();
                        } else {
                            play();
                        }
                    }
                }
                // Every handled key, even one that did nothing, updates the shared time stamp and
                // is consumed.
                mLastKeyTouchTime = SystemClock.elapsedRealtime();
                iResult = true;
                break;
            default:
                iResult = super.onKeyUp(keyCode, event);
                break;
        }
        return iResult;
    }

    /**
     * Starts the loop only once: the flag is set before the thread starts, so a second call before
     * stop does nothing. The first position save is scheduled 5000 ms out.
     */
    private void startUpdateSeekBar() {
        LogUtils.d(TAG, "startUpdateSeekBar flag = " + mIsStartUpdateSeekBarFlag);
        if (!mIsStartUpdateSeekBarFlag) {
            mIsStartUpdateSeekBarFlag = true;
            new Thread(mUpdateSeekBar).start();
            mHandler.sendEmptyMessageDelayed(SAVE_PLAY_POSITION, mSavePlayPositionTimeInterval);
        }

    }

    private void stopUpdateSeekBar() {
        LogUtils.d(TAG, "stopUpdateSeekBar flag = " + mIsStartUpdateSeekBarFlag);
        // Removes the queued tick and save. A tick already running sees the cleared flag and does
        // not re-post.
        mHandler.removeCallbacks(mUpdateSeekBar);
        mHandler.removeMessages(SAVE_PLAY_POSITION);
        mIsStartUpdateSeekBarFlag = false;
    }

    /**
     * Counts mounted disks and picks a port. With two disks, the first 16 characters of the
     * remembered name decide: the port-2 prefix selects USB2, anything else USB1, an empty name
     * selects USB1, and a name of 16 or fewer characters keeps the current port. Only the first
     * port counts on a single-port vehicle. When a disk is found, the root path is moved to the
     * chosen port.
     */
    private boolean checkUSBMountStatus() {
        boolean bResult = false;
        boolean usb2Mounted = UsbDiskUtil.isUsbDiskMounted(Parameter.USB2_MOUNT_PATH);
        boolean usb1Mounted = UsbDiskUtil.isUsbDiskMounted(Parameter.USB1_MOUNT_PATH);
        LogUtils.i(TAG, "u2-->" + usb2Mounted + "u1-->" + usb1Mounted);
        String subname = SettingBackup.getInstance().readString(SettingBackup.BackupIndex.VIDEO_LAST_PLAYFILENAME);
        LogUtils.i(TAG, "checkUSBMountStatus subname-->" + SettingBackup.getInstance().readString(SettingBackup.BackupIndex.VIDEO_LAST_PLAYFILENAME));
        if (mVehicleUSBPortCount == 2) {
            if (usb2Mounted && usb1Mounted) {
                bResult = true;
                mCurrentUSBCount = 2;
                if (subname == null || subname.equals("")) {
                    LogUtils.d(TAG, "remembered file name is null");
                    mCurrentUSBPort = Parameter.USB_1_PORT;
                } else {
                    if (subname.length() > 16) {
                        LogUtils.i(TAG, "subname-->" + subname);
                        subname = subname.substring(0, 16);
                        LogUtils.i(TAG, "substring subname-->" + subname);
                        if (subname.contains(USB2_ROOT_PATH))
                            mCurrentUSBPort = Parameter.USB_2_PORT;
                        else mCurrentUSBPort = Parameter.USB_1_PORT;
                    }
                }
            } else if (usb2Mounted && !usb1Mounted) {
                bResult = true;
                mCurrentUSBCount = 1;
                LogUtils.d(TAG, "usb2 mounted:path=/mnt/udisk2 ");
                mCurrentUSBPort = Parameter.USB_2_PORT;
            } else if (usb1Mounted && !usb2Mounted) {
                bResult = true;
                LogUtils.d(TAG, "usb1 mounted:path=/mnt/udisk ");
                mCurrentUSBCount = 1;
                mCurrentUSBPort = Parameter.USB_1_PORT;
            }
        } else {
            if (usb1Mounted) {
                bResult = true;
                LogUtils.d(TAG, "usb1 mounted:path=/mnt/udisk ");
                mCurrentUSBCount = 1;
                mCurrentUSBPort = Parameter.USB_1_PORT;
            }
        }
        if (bResult) {
            Parameter.changeRootFilePath(mCurrentUSBPort);
        }
        LogUtils.d(TAG, "checkUSBMountStatus = " + bResult + " port =" + mCurrentUSBPort + "mCurrentUSBCount" + mCurrentUSBCount);
        return bResult;
    }

    /**
     * Handles an ejected disk on a known port. It closes the drawer and lowers a count of 2 to 1.
     * When the ejected disk is the one in use, it either broadcasts UDISK_UNMOUNT_NOTICE while
     * another activity such as the file list is shown, or exits the app.
     */
    private void usbUnmountedDispose(int port) {
        LogUtils.i(TAG, "usbUnmountedDispose-->" + port);

        if (port <= 0) {
            LogUtils.d(TAG, "unknow usb port : port=" + port);
        } else {
            if (mVehicleUSBPortCount == 1 && port == Parameter.USB_2_PORT) {
                LogUtils.d(TAG, "unmount:vehicle config once usb port,current inset port 2 no dispose");
            } else {
                if (mSourceChangeDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mSourceChangeDrawerLayout.closeDrawer(Gravity.LEFT);
                }
                LogUtils.i(TAG, "mCurrentUSBCount-->" + mCurrentUSBCount);
                if (mCurrentUSBCount == 2) {
                    LogUtils.i(TAG, "mCurrentUSBCount == 0x2");
                    mCurrentUSBCount = 1;
                }

                if (port == mCurrentUSBPort) {
                    if (isShowOtherActivityFlag) {
                        Intent intent = new Intent(Parameter.UDISK_UNMOUNT_NOTICE);
                        sendBroadcast(intent);
                    } else {
                        exit();
                    }
                }
            }
        }
    }

    /**
     * Handles a newly mounted disk after checkUSBMountStatus has refreshed the count and port.
     * With at most one disk, it adopts the new port and then resumes the remembered file, scans
     * when MediaStore already has videos, or waits on a running media scan. With a second disk,
     * only the count is adjusted.
     */
    private void usbMountedDispose(int port) {
        LogUtils.i(TAG, "usbMountedDispose-->" + port);
        if (port <= 0 || !checkUSBMountStatus()) {
            LogUtils.d(TAG, "unknown usb port : port=" + port + "or USB mount Status invalid.");
        } else {
            if (mVehicleUSBPortCount == 1 && port == Parameter.USB_2_PORT) {
                LogUtils.d(TAG, "mount:vehicle config once usb port,current inset port 2 no dispose");
            } else {
                LogUtils.d(TAG, "mCurrentUSBCount = " + mCurrentUSBCount);
                if (mCurrentUSBCount <= 1) {
                    LogUtils.d(TAG, "mCurrentUSBCount <= 0");
                    mCurrentUSBPort = port;
                    Parameter.changeRootFilePath(mCurrentUSBPort);
                    int vCount = getVideoFileCount(Parameter.ROOT_FILE_PATH);
                    if (isCanRememberPlay()) {
                        LogUtils.d(TAG, "usbMountedDispose rememberPlay");
                        setPlayView();
                        mIsDefaultPlayFlag = false;
                        mHandler.sendEmptyMessageDelayed(DELAY_START_PLAYER, 50);
                    } else if (vCount > 0) {
                        mIsDefaultPlayFlag = true;
                        startBackgroundScan(Parameter.ROOT_FILE_PATH);
                    } else if ((Settings.Global.getInt(getContentResolver(), "media_scan_state", MEDIA_SCAN_STATE_NONE) == MEDIA_SCAN_STATE_SCANNING)) {
                        LogUtils.d(TAG, "usbMountedDispose");
                        mIsDefaultPlayFlag = true;
                        setViewVideoFileScanning();
                        mHandler.removeCallbacks(mSetScanningRunnable);
                        mHandler.postDelayed(mSetScanningRunnable, mScanningTime);
                    }
                    LogUtils.d(TAG, "changeRootFilePath okokokokok...");
                }

                LogUtils.i(TAG, "mCurrentUSBCount-->" + mCurrentUSBCount);
                // A count of 0 becomes 1, and 1 becomes 2 only when the new port differs from the
                // current one. On the single-disk path the port was just set to this one, so the
                // count stays 1.
                if (mCurrentUSBCount == 0) {
                    mCurrentUSBCount = 1;
                } else if (mCurrentUSBCount == 1 && mCurrentUSBPort != port) {
                    mCurrentUSBCount = 2;
                }
            }
        }
    }

    /**
     * Maps the first disk's mount string to USB_1_PORT and the second's to USB_2_PORT. Any other
     * string gives 0 and null gives -1, both of which the mount handlers treat as an unknown port.
     */
    private int getUSBPort(String mountPath) {
        LogUtils.i(TAG, "getUSBPort-->" + mountPath);
        return mountPath == null ? -1 : (mountPath.equals(MOUNT_USB1) ? Parameter.USB_1_PORT : ((mountPath.equals(MOUNT_USB2)) ? Parameter.USB_2_PORT : 0));
    }

    private UsbMountAndScanReceiver mUsbMountAndScanReceiver;

    /**
     * Registers for mount, eject and scanner broadcasts, which carry file: data. The vehicle test
     * action needs its own filter because a filter with a data scheme does not match an intent
     * that has no data.
     */
    private void registerBroadcastReceiver(Context context) {
        if (mUsbMountAndScanReceiver == null) {
            mUsbMountAndScanReceiver = new UsbMountAndScanReceiver();
        }
        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addDataScheme("file");

        context.registerReceiver(mUsbMountAndScanReceiver, filter);

        IntentFilter filter1 = new IntentFilter();
        filter1.addAction(VEHICLE_STATUS_TEST_BROADCAST);
        registerReceiver(mUsbMountAndScanReceiver, filter1, VEHICLE_STATUS_PERMISSION, null);
    }

    private void unregisterBroadcastReceiver(Context context) {
        if (mUsbMountAndScanReceiver != null) {
            context.unregisterReceiver(mUsbMountAndScanReceiver);
            mUsbMountAndScanReceiver = null;
        }
    }

    private MediaStoreChangeObserver mMediaStoreChangeObserver;

    /**
     * Watches only the video collection URI itself (no descendants); any reported change leads to
     * disposeMediaStoreChange.
     */
    private void registerMediaObserver(Context context) {
        if (mMediaStoreChangeObserver == null) {
            mMediaStoreChangeObserver = new MediaStoreChangeObserver();
        }
        context.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, mMediaStoreChangeObserver);
    }

    private void unregisterMediaObserver(Context context) {
        if (mMediaStoreChangeObserver != null) {
            context.getContentResolver().unregisterContentObserver(mMediaStoreChangeObserver);
            mMediaStoreChangeObserver = null;
        }
    }

    /**
     * Its Handler is created while onCreate runs, so onChange is delivered on the main thread.
     */
    class MediaStoreChangeObserver extends ContentObserver {

        public MediaStoreChangeObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            LogUtils.d(TAG, "****MediaStoreChangeObserver change****");
            // A MediaStore change supersedes the pending scan-state check, so the timed re-check
            // is removed before recounting.
            mHandler.removeCallbacks(mSetScanningRunnable);
            disposeMediaStoreChange();
        }
    }

    /**
     * Starts a fresh scan of rows under the path. A running scan is cancelled first, its task
     * reference dropped, and a new list created, so the old task's results never reach the list
     * the handler uses. An empty path does nothing.
     */
    private void startBackgroundScan(String path) {
        LogUtils.d(TAG, "startBackgroundScan path = " + path);
        if (path.isEmpty()) {
            LogUtils.d(TAG, "startBackgroundScan path is null");
            return;
        }
        if (mIsBackgroundScanningFlag && null != mScanVideoListTask) {
            mScanVideoListTask.cancel(true);
            mIsBackgroundScanningFlag = false;
            mApp.setLoadVideoFileListStatus(Parameter.LOAD_VIDEO_LIST_STATUS_PREPARE);
            mScanVideoListTask = null;
        }
        mApp.setLoadVideoFileListStatus(Parameter.LOAD_VIDEO_LIST_STATUS_LOADING);
        mBackgroundScanList = new ArrayList<MediaFolderAndFileItem>();
        mScanVideoListTask = new VideoFileScanTask();
        mScanVideoListTask.setParameter(this, backgroundUpdateHandler, path, mBackgroundScanList);
        mScanVideoListTask.execute();
        mIsBackgroundScanningFlag = true;
        LogUtils.d(TAG, "startBackgroundScan start task path=" + path);
    }

    /**
     * Counts MediaStore video rows whose data path starts with the given path. A null cursor
     * counts as 0.
     */
    private int getVideoFileCount(String path) {
        ContentResolver contentResolver = getContentResolver();
        String[] projection = {MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA};
        String selection = getMediaSelection(path);
        Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, selection, null, null, null);

        if (cursor == null) {
            LogUtils.d(TAG, "*** getVideoFileCount cursor is null ***");
            return 0;
        }

        cursor.moveToFirst();
        int count = cursor.getCount();
        LogUtils.d(TAG, "***count=" + count + "***");
        cursor.close();

        return count;
    }

    /**
     * Reconciles the play list with MediaStore while a disk is mounted. When the counts differ and
     * MediaStore has videos, it rescans; for example, 12 listed against 15 stored starts a scan,
     * while 0 stored against 12 listed changes nothing. When both are 0 and the app is not
     * exiting, it stops playback and shows the scanning or no-video prompt.
     */
    private void disposeMediaStoreChange() {
        LogUtils.d(TAG, "disposeMediaStoreChange path=" + Parameter.ROOT_FILE_PATH);

        if (!usbMount()) {
            LogUtils.d(TAG, "checkoutUSBMountStatus = false");
        } else if (!(Parameter.ROOT_FILE_PATH.isEmpty())) {
            LogUtils.i(TAG, "Parameter.ROOT_FILE_PATH-->" + Parameter.ROOT_FILE_PATH);
            int vCount = getVideoFileCount(Parameter.ROOT_FILE_PATH);
            int curCount = mApp.getTotalVideoListCount();
            LogUtils.d(TAG, "curCount = " + curCount);
            if (vCount > 0 || curCount > 0) {
                LogUtils.d(TAG, "mediaStorechange:start backgroundscan cur:" + curCount + "total:" + vCount);
                if (curCount != vCount && vCount > 0) {
                    startBackgroundScan(Parameter.ROOT_FILE_PATH);
                }
            } else {
                if (!mIsExitAppFlag) {
                    stop();

                    if ((Settings.Global.getInt(getContentResolver(), "media_scan_state", MEDIA_SCAN_STATE_NONE) == MEDIA_SCAN_STATE_SCANNING)) {
                        setViewVideoFileScanning();
                        mHandler.removeCallbacks(mSetScanningRunnable);
                        mHandler.postDelayed(mSetScanningRunnable, mScanningTime);
                    } else {
                        setViewNoVideoFile();
                    }
                }
            }
        }
    }

    /**
     * Background scan that reads MediaStore rows into the shared list and reports progress to
     * backgroundUpdateHandler. The list is sorted by FileUtils before each progress report and at
     * the end.
     */
    class VideoFileScanTask extends AsyncTask<Void, Integer, Integer> {
        public final static int SCAN_STATUS_PREPARE = 1001;
        public final static int SCAN_STATUS_UPDATE = 1002;
        public final static int SCAN_STATUS_FINISHED = 1003;
        public final static int SCAN_STATUS_CANCELLED = 1004;


        private Context mContext;
        private Handler mHandler;
        private boolean isExitTask = false;
        private String mPath = "";
        private List<MediaFolderAndFileItem> mList;
        /**
         * The scan reports again once more than 100 new items are in the list since the last
         * report.
         */
        private int NOTICECOUNT = 100;
        private int mScanCount = 0;

        /**
         * Must be called before execute, because doInBackground reads the context, path and list
         * set here.
         */
        public void setParameter(Context context, Handler handler, String path, List<MediaFolderAndFileItem> outlist) {
            mContext = context;
            mHandler = handler;
            mPath = path;
            mList = outlist;
            mScanCount = 0;
        }


        @Override
        protected void onPreExecute() {
            LogUtils.d(TAG, "onPreExecute");
            super.onPreExecute();
            if (mHandler != null)
                mHandler.sendEmptyMessage(SCAN_STATUS_PREPARE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Sends itself as the message object, so the handler can tell whether this is still
            // the current task.
            isExitTask = true;
            if (mHandler != null)
                mHandler.obtainMessage(SCAN_STATUS_CANCELLED, this).sendToTarget();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (mHandler != null)
                mHandler.sendEmptyMessage(SCAN_STATUS_UPDATE);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            LogUtils.d(TAG, "onPostExecute");
            super.onPostExecute(integer);
            if (mHandler != null)
                mHandler.sendEmptyMessage(SCAN_STATUS_FINISHED);
        }

        /**
         * Reads up to MAX_VIDEO_COUNT rows, stopping early when cancelled, and appends one item
         * per row under the list lock. It returns the final sort result, or 0 when the query gives
         * no cursor.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            LogUtils.d(TAG, "doInBackground.");
            ContentResolver contentResolver = mContext.getContentResolver();
            String[] projection = {MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA};

            String selection = getMediaSelection(mPath);
            Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, null, MediaStore.Video.Media.DISPLAY_NAME + " DESC limit " + MAX_VIDEO_COUNT, null);

            if (cursor == null) {

                LogUtils.d(TAG, "udisk not find video file.");
                return 0;
            }

            cursor.moveToFirst();
            int count = cursor.getCount();

            for (int i = 0; i < count && !isCancelled(); i++) {
                MediaFolderAndFileItem item = new MediaFolderAndFileItem();
                item.setType(Parameter.VIDEO);
                String tmpStr = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                item.setName(tmpStr);
                tmpStr = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                item.setPath(tmpStr);
                tmpStr = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                item.setDisplayName(tmpStr);

                synchronized (mList) {
                    mList.add(item);
                }
                cursor.moveToNext();
                int listSize = mList.size();
                // Reports at 101 items, then at 202, and so on; for example, the first report
                // comes at 101 because 101 - 0 > 100, after which mScanCount becomes 101.
                if ((listSize - mScanCount) > NOTICECOUNT) {
                    synchronized (mList) {
                        FileUtils.sortMediaItem(mList);
                    }
                    publishProgress(listSize);
                    mScanCount = listSize;
                }
                // The first item is reported at once, so playback can start before the scan
                // finishes.
                if (listSize == 1) {
                    publishProgress(1);
                }

            }

            cursor.close();
            int nTemp;
            synchronized (mList) {
                nTemp = FileUtils.sortMediaItem(mList);
            }
            return nTemp;
        }
    }

    /**
     * Builds a prefix match on the data column; for a path of "/x/" it gives: _data like '/x/%'.
     */
    public static String getMediaSelection(String path) {
        return MediaStore.Video.Media.DATA + " like '" + path + "%' ";
    }

    View.OnClickListener btnListener;
    private Handler mHandler;

    SeekBar.OnSeekBarChangeListener seekBarListener;

    /**
     * Runs on the main thread. Mount, eject and scan-finished events are acted on only for the two
     * known disk strings. The vehicle test action sets the brake and engine flags directly and
     * re-evaluates the ban.
     */
    private class UsbMountAndScanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "UsbMountAndScanReceiver usb mounted status change");
            String action = intent.getAction();
            String dataString = intent.getDataString();
            LogUtils.d(TAG, action + "&" + dataString);
            if (null != dataString
                    && (MOUNT_USB1.equals(dataString)
                    || MOUNT_USB2.equals(dataString))) {
                if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                    LogUtils.d(TAG, "usb mounted");
                    usbMountedDispose(getUSBPort(dataString));
                } else if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
                    LogUtils.d(TAG, "usb unmounted");
                    // usbMount refreshes the disk count before the eject handler reads it.
                    unMountPort = getUSBPort(dataString);
                    mIsUSBMounted = usbMount();
                    usbUnmountedDispose(unMountPort);
                } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
                    LogUtils.d(TAG, "scanning finished");
                    disposeMediaStoreChange();
                }
            }
            if (action.equals(VEHICLE_STATUS_TEST_BROADCAST)) {
                // PARK equal to 1 means brake on and ACC equal to 1 means engine on; a missing
                // extra reads as 0.
                int parkVal = intent.getIntExtra("PARK", 0);
                int accVal = intent.getIntExtra("ACC", 0);
                LogUtils.d(TAG, "VEHICLE_STATUS_TEST_BROADCAST acc = " + accVal + " park = " + parkVal);
                mIsParkingLampStatus = (parkVal == 1);
                mIsEngineStatus = (accVal == 1);
                disposeVehicleStatusChange();
            }
        }
    }

    /**
     * Writes the playing file's name and size to SettingBackup off the main thread. The name is
     * stored as a port prefix plus the path below the root, so isCanRememberPlay can map it back
     * to either port's file path.
     */
    class LastVideoInfoAsyncTask extends AsyncTask<String, String, String> {
        private String mName;
        private long mFileSize;

        public LastVideoInfoAsyncTask(String name, long fileSize) {
            mName = name;
            mFileSize = fileSize;
        }

        @Override
        protected String doInBackground(String... params) {
            LogUtils.d(TAG, "SetRememberPlayInfo");
            String tmpName = "";
            if (isCancelled()) {
                LogUtils.i(TAG, "isCancelled()");
            } else {
                LogUtils.i(TAG, "mName-->" + mName);
                // Removes everything up to and including the root path. For example, a path of
                // ROOT_FILE_PATH + "movies/a.mp4" leaves "movies/a.mp4". A name outside the root
                // leaves an empty remainder.
                if (mName != null && mName.contains(Parameter.ROOT_FILE_PATH)) {
                    int index = mName.indexOf(Parameter.ROOT_FILE_PATH);
                    tmpName = mName.substring(index + Parameter.ROOT_FILE_PATH.length());
                    LogUtils.d(TAG, "set rember file name =" + tmpName);
                }

                if (mName != null) {
                    // A full path containing udisk2 gets the second port's prefix and any other
                    // path gets the first port's, giving for example storage_udisk2_ followed by
                    // movies/a.mp4.
                    if (mName.contains(USB2)) {
                        mName = USB2_ROOT_PATH + tmpName;
                    } else {
                        mName = USB_ROOT_PATH + tmpName;
                    }
                    LogUtils.i(TAG, "mName-->" + mName);
                    boolean bRet = SettingBackup.getInstance().
                            writeString(SettingBackup.BackupIndex.VIDEO_LAST_PLAYFILENAME, mName);

                    if (!bRet) {
                        LogUtils.d(TAG, "save file name fialed!");
                    } else {
                        LogUtils.d(TAG, "save file name success" + mName);
                    }
                    LogUtils.d(TAG, "mFileSize-->" + mFileSize);
                    if (!(SettingBackup.getInstance().
                            writeLong(SettingBackup.BackupIndex.VIDEO_LAST_PLAYFILESIZE, mFileSize))) {
                        LogUtils.d(TAG, "save file size fialed!");
                    }
                }
            }

            return null;
        }
    }

    public boolean isEnableCheckVehicleStatus() {
        boolean isEnable = false;
        int val = SettingBackup.getInstance().readInt(SettingBackup.BackupIndex.VIDEO_ENABLE);
        if (val < 0) {
            LogUtils.d(TAG, "isEnableCheckVehicleStatus err: val = " + val);
        }
        if (val == 1) {
            isEnable = false;
        }
        return isEnable;
    }

    /**
     * Called when the player moves to another file. It stores the file's size, with 0 when the
     * length cannot be read, which skips the save, and then saves the position.
     */
    @Override
    public void changeFile(String fullpath) {
        long size = 0;
        try {
            File file = new File(fullpath);
            size = file.length();
        } catch (Exception e) {
            LogUtils.d(TAG, "changeFile get size exception");
        }
        setRememberPlayInfo(fullpath, size);
        updateSavePlayPosition();
    }

    /**
     * Syncs the controls with a play state the player changed on its own. It refreshes the
     * duration without resetting the thumb, then starts the loop for play or stops it and shows
     * the paused position.
     */
    @Override
    public void AutoPlay(boolean bIsPlay) {
        LogUtils.d(TAG, "AutoPlay bIsPlay=" + bIsPlay);
        initPlayDuration(-1);
        if (bIsPlay) {
            mPlayBtn.setBackgroundResource(R.drawable.video_play_btn_pause);
            startUpdateSeekBar();
        } else {
            mPlayBtn.setBackgroundResource(R.drawable.video_play_btn_play);
            stopUpdateSeekBar();
            updateCurrentPosition();
        }
        setAutoHideControlBar();
    }

    @Override
    public void onExceptionReport() {
        LogUtils.d(TAG, "Exception Report");
        showDialog(mSurfaceView, getString(R.string.video_file_error_title), getString(R.string.video_file_error_message) + mVideoPlayManager.getCurrentMovieName());
    }

    /**
     * Advances to the next file unless the app is exiting or a dialog is open. An error dialog has
     * its own timeout that advances instead.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        LogUtils.d(TAG, "play onCompletion");
        if (!mIsExitAppFlag) {
            if (mPopupWindow == null || !mPopupWindow.isShowing()) {
                next();
            }
        }
    }

    /**
     * Maps the known MediaPlayer error codes to message strings and shows the error dialog.
     * Unknown codes are only logged. Returning false marks the error as not handled here.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtils.d(TAG, "onError code:" + what);
        boolean bShowErrorDialog = true;
        String errorStr = "";
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                errorStr = getString(R.string.media_error_unsupported);
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                errorStr = getString(R.string.media_error_malformed);
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                errorStr = getString(R.string.media_error_io);
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                errorStr = getString(R.string.media_error_time_out);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                LogUtils.v("Play Error:::", "MEDIA_ERROR_UNKNOWN");
                errorStr = getString(R.string.media_error_unknown);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                LogUtils.v("Play Error:::", "MEDIA_ERROR_SERVER_DIED");
                errorStr = getString(R.string.media_error_service_died);
                break;
            default:
                bShowErrorDialog = false;
                break;
        }

        if (bShowErrorDialog) {
            showDialog(mSurfaceView, getString(R.string.video_file_error_title), errorStr);
        }
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        LogUtils.d(TAG, "onInfo msg=" + what);
        return false;
    }

    /**
     * Reads the saved position. A negative value is logged but still returned to the caller.
     */
    private int getRememberPosition() {

        int val = SettingBackup.getInstance().readInt(SettingBackup.BackupIndex.VIDEO_LAST_POSITION);
        if (val < 0) {
            LogUtils.d(TAG, "getRememberPosition err: val = " + val);
        }
        return val;
    }

    /**
     * Decides whether the remembered file can be resumed on the current port. The stored name and
     * size must be present, its prefix must match the current port, it must map to a readable
     * file, and that file's size must equal the stored size. On success it builds the one-item
     * list and sets it as the app's total list.
     */
    private boolean isCanRememberPlay() {
        LogUtils.i(TAG, "isCanRememberPlay()");
        String subname = SettingBackup.getInstance().readString(SettingBackup.BackupIndex.VIDEO_LAST_PLAYFILENAME);
        if (subname == null || subname.equals("")) {
            LogUtils.d(TAG, "remembered file name is null");
            return false;
        }
        LogUtils.d(TAG, "get remembered file name is " + subname);
        long fileSize = SettingBackup.getInstance().readLong(SettingBackup.BackupIndex.VIDEO_LAST_PLAYFILESIZE);
        if (fileSize <= 0) {
            LogUtils.d(TAG, "remembered file size less 0");
            return false;
        }

        // The prefix test uses the first 14 characters of the stored name: any name containing
        // udisk2 there needs USB_2_PORT, and all others need USB_1_PORT.
        String topName = subname.substring(0, 14);
        LogUtils.i(TAG, "isCanRememberPlay topName-->" + topName);
        if (topName.contains(USB2)) {
            if (mCurrentUSBPort != Parameter.USB_2_PORT) {
                LogUtils.i(TAG, "mCurrentUSBPort != Parameter.USB_2_PORT");
                return false;
            }
        } else {
            if (mCurrentUSBPort != Parameter.USB_1_PORT) {
                LogUtils.i(TAG, "mCurrentUSBPort != Parameter.USB_1_PORT");
                return false;
            }
        }
        LogUtils.d(TAG, "get remembered file name =" + subname);
        String tmpName;
        // Replaces the stored port prefix with that port's file path, reversing the mapping
        // LastVideoInfoAsyncTask wrote.
        if (subname != null && subname.contains(USB2_ROOT_PATH)) {
            int index = subname.indexOf(USB2_ROOT_PATH);
            tmpName = subname.substring(index + USB2_ROOT_PATH.length());
            subname = Parameter.USB2_FILE_PATH + tmpName;
            LogUtils.d(TAG, "set rember file name =" + tmpName);
        } else if (subname != null && subname.contains(USB_ROOT_PATH)) {
            int index = subname.indexOf(USB_ROOT_PATH);
            tmpName = subname.substring(index + USB_ROOT_PATH.length());
            subname = Parameter.USB1_FILE_PATH + tmpName;
            LogUtils.d(TAG, "set rember file name =" + tmpName);
        }

        if (!checkFileExist(subname)) {
            LogUtils.d(TAG, "file is not exist name=" + subname);
            return false;
        }
        File file;
        try {
            file = new File(subname);
            long actualSize = file.length();
            // A size mismatch means a different file now sits at the same path, so resuming is
            // refused.
            if (fileSize != actualSize) {
                LogUtils.d(TAG, "remembered play: file size is different");
                return false;
            }
        } catch (Exception e) {
            LogUtils.d(TAG, "get file size exception");
            return false;
        }

        if (mRememberPlayList == null) {
            mRememberPlayList = new ArrayList<MediaFolderAndFileItem>();
        }
        mRememberPlayList.clear();

        MediaFolderAndFileItem item = new MediaFolderAndFileItem();
        int index = file.getName().lastIndexOf('.');
        String tmpData = file.getName().substring(0, index);
        item.setDisplayName(tmpData);
        item.setName(file.getName());
        item.setPath(file.getPath());
        item.setType(Parameter.VIDEO);
        mRememberPlayList.add(item);
        mApp.setTotalPlayList(mRememberPlayList);
        return true;
    }

    /**
     * Counts only readable regular files. A directory, a missing file or any exception gives
     * false.
     */
    private boolean checkFileExist(String name) {
        boolean isExist = false;
        try {
            File file = new File(name);
            if (file.exists() && !file.isDirectory() && file.canRead()) {
                isExist = true;
            }
        } catch (Exception e) {
        }
        return isExist;
    }

    /**
     * Keeps only the newest save. A still-running earlier task is cancelled, and the new one runs
     * on the thread pool rather than the serial executor that execute() uses, so it does not queue
     * behind a long scan. A size of 0 or less skips the save.
     */
    private void setRememberPlayInfo(String name, long filesize) {

        if (filesize > 0) {
            if (playingFileInfo != null) {
                if (!playingFileInfo.isCancelled() && playingFileInfo.getStatus() == AsyncTask.Status.RUNNING) {
                    LogUtils.i(TAG, "cancle");
                    playingFileInfo.cancel(true);
                    playingFileInfo = null;
                }
            }
            playingFileInfo = new LastVideoInfoAsyncTask(name, filesize);
            playingFileInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            LogUtils.d(TAG, "save file name fialed! mFileSize = " + filesize);
        }
    }

    /**
     * Writes the position to SettingBackup and returns whether the write succeeded.
     */
    private boolean setRememberPosition(int post) {
        boolean bRet = SettingBackup.getInstance().
                writeInt(SettingBackup.BackupIndex.VIDEO_LAST_POSITION, post);
        if (!bRet)
            LogUtils.d(TAG, "setRememberPosition failed!");
        return bRet;
    }

    private void initVehicleUSBConfig() {

        int usbConfigVal = SettingBackup.getInstance().readInt(SettingBackup.BackupIndex.USB2);
        if (usbConfigVal <= 0) {
            mVehicleUSBPortCount = 1;
        } else {
            mVehicleUSBPortCount = 2;
        }
        mVehicleUSBPortCount = 2;
        LogUtils.d(TAG, "usb config:val = " + usbConfigVal + " usbcount=" + mVehicleUSBPortCount);
    }

    /**
     * Re-evaluates the ban and acts only when the result changes. The view is redrawn without
     * resetting mLastShowStatus. Allowing playback again restores the previous prompt or resumes
     * play, and a new ban pauses playback.
     */
    public void disposeVehicleStatusChange() {
        LogUtils.d(TAG, "disposeVehicleStatusChange()");
        if (mIsExitAppFlag) {
            LogUtils.d(TAG, "disposeVehicleStatusChange bug app is exit!");
            return;
        }
        // Playing is banned while the engine is on and the parking brake is off
        boolean bChange = true;
        if (mIsEngineStatus && (!mIsParkingLampStatus)) {
            bChange = false;
        }
        if (bChange != mIsVehicleCanPlayVideoFlag) {
            mIsVehicleCanPlayVideoFlag = bChange;
            LogUtils.d(TAG, "vehicle status change ,enable = " + mIsVehicleCanPlayVideoFlag);
            setPlayView(false);
            if (mIsVehicleCanPlayVideoFlag) {
                resetLastStatusToPlay();
            }
            if (!mIsVehicleCanPlayVideoFlag && mVideoPlayManager != null) {
                pause();
            }
        }
    }

    /**
     * Restores the screen that was shown before the ban: 0 resumes play when in the foreground
     * with auto-resume on, and 1 to 3 re-show their prompts. Any other value does nothing.
     */
    public void resetLastStatusToPlay() {
        LogUtils.d(TAG, "last view status val = " + mLastShowStatus);
        switch (mLastShowStatus) {
            case 0:
                LogUtils.i(TAG, "mVideoPlayManager.getResumeAutoPlayFlag()-->" + mVideoPlayManager.getResumeAutoPlayFlag());
                if (!mIsActivityPauseFlag && mVideoPlayManager.getResumeAutoPlayFlag()) {
                    play();
                }
                break;
            case 1:
                setViewNoDevices();
                break;
            case 2:
                setViewVideoFileScanning();
                break;
            case 3:
                setViewNoVideoFile();
                break;
            default:
                break;
        }
    }

    /**
     * Gets the vehicle service and seeds the engine and brake flags from its cached packets, with
     * a missing packet counting as off. It computes the initial ban and registers for updates
     * delivered on a dedicated HandlerThread, creating the listener and thread only once.
     */
    public void registerVehicleStatusListener() {
        mVehicleManager = (VehicleManager) getSystemService("vehicle");
        if (mVehicleManager == null) {
            LogUtils.d(TAG, "registerVehicleStatusListener get vehicle manager is null!");
        } else {
            if (mVehicleStatusListener == null) {
                mVehicleStatusListener = new VehicleStatus();
            }
            if (mCheckVehicleStatusThread == null) {
                mCheckVehicleStatusThread = new HandlerThread("videoCheckVehicleThread");
                mCheckVehicleStatusThread.start();
            }
            mIsEngineStatus = false;
            BackAcc backacc = mVehicleManager.getDefinedPacketCache(BackAcc.class);
            if (backacc == null) {
                LogUtils.d(TAG, "get fist backacc failed ,packet is null!");
                mIsEngineStatus = false;
            } else {
                BackAcc.KEY_STATUS status = backacc.getKeyOnStatus();
                // ON and CRANK both count as the engine running.
                if (status == BackAcc.KEY_STATUS.ON || status == BackAcc.KEY_STATUS.CRANK) {
                    mIsEngineStatus = true;
                }
            }
            mIsParkingLampStatus = false;

            ParkingLamp parkinglamp = mVehicleManager.getDefinedPacketCache(ParkingLamp.class);
            if (parkinglamp == null) {
                LogUtils.d(TAG, "get fist parkinglamp failed,packet is null！");
                mIsParkingLampStatus = false;
            } else {
                mIsParkingLampStatus = parkinglamp.isVehicleBreakOn();
            }
            mIsVehicleCanPlayVideoFlag = true;
            if (mIsEngineStatus && (!mIsParkingLampStatus)) {
                mIsVehicleCanPlayVideoFlag = false;
            }
            LogUtils.d(TAG, "registerVehicleStatusListener cur status = " + mIsVehicleCanPlayVideoFlag);

            mVehicleManager.requestVehicleDefinedUpdates(null, 0, mVehicleStatusListener, mCheckVehicleStatusThread.getLooper());
        }
    }

    /**
     * Removes the listener and quits the callback thread. The thread field is nulled, so a later
     * registration would create a new thread.
     */
    public void unregisterVehicleStatusListener() {
        if (mVehicleManager != null) {
            mVehicleManager.removeVehicleUpdates(mVehicleStatusListener);
        }
        if (mCheckVehicleStatusThread != null) {
            mCheckVehicleStatusThread.quit();
            mCheckVehicleStatusThread = null;
        }
    }

    /**
     * Runs on mCheckVehicleStatusThread. Each callback updates its flag only on a real change and
     * then replaces any pending NOTICE_VEHICLE_STATUS_CHANGE with a single new one on mHandler.
     */
    public class VehicleStatus extends VehicleListenerBase {

        public void onParkingLampChange(ParkingLamp parkinglamp) {
            boolean bChange = parkinglamp.isVehicleBreakOn();
            if (bChange != mIsParkingLampStatus) {
                mIsParkingLampStatus = bChange;
                LogUtils.d(TAG, "parkinglamp change val = " + mIsParkingLampStatus);
                mHandler.removeMessages(NOTICE_VEHICLE_STATUS_CHANGE);
                mHandler.sendEmptyMessage(NOTICE_VEHICLE_STATUS_CHANGE);
            }
        }

        public void onBackAccChange(BackAcc backacc) {
            BackAcc.KEY_STATUS status = backacc.getKeyOnStatus();
            boolean bChange = false;
            if (status == BackAcc.KEY_STATUS.ON || status == BackAcc.KEY_STATUS.CRANK) {
                bChange = true;
            }
            if (bChange != mIsEngineStatus) {
                mIsEngineStatus = bChange;
                LogUtils.d(TAG, "engine status change val = " + mIsEngineStatus);

                mHandler.removeMessages(NOTICE_VEHICLE_STATUS_CHANGE);
                mHandler.sendEmptyMessage(NOTICE_VEHICLE_STATUS_CHANGE);
            }
        }

    }

    /**
     * Formats milliseconds as mm:ss below one hour and hh:mm:ss otherwise. For example, 125000
     * gives "02:05", and 3725000 gives 1 hour, then 125000 / 60000 = 2 minutes and 5000 / 1000 = 5
     * seconds, so "01:02:05".
     */
    private String millisecondConvertString(int millis) {
        int h = 3600000;
        int m = 60000;
        int s = 1000;
        String str;
        if (millis < h) {
            str = String.format("%02d:%02d", millis / m, millis % m / s);
        } else {
            str = String.format("%02d:%02d:%02d", millis / h, millis % h / m, millis % h % m / s);
        }
        return str;
    }

    /**
     * Applies the launch intent's port. "USB" selects port 1, "USB2" selects port 2, and any other
     * non-null value keeps the current port but still re-applies its root path; null changes
     * nothing.
     */
    private void initUsbPort(String model) {
        if (model != null) {
            LogUtils.i(TAG, "model-->" + model);
            if (model.equals(USB_FLAG)) {
                mCurrentUSBPort = Parameter.USB_1_PORT;
            } else if (model.equals(USB2_FLAG)) {
                mCurrentUSBPort = Parameter.USB_2_PORT;
            }
            Parameter.changeRootFilePath(mCurrentUSBPort);
        }
    }

    /**
     * Reads the port from the current intent. "USB" gives port 1, any other non-null value gives
     * port 2, and a missing extra gives the current port, so onNewIntent does not switch.
     */
    private int getUsbPort() {
        mIntent = getIntent();
        String usbPort = mIntent.getStringExtra(USB_PORT_KEY);
        LogUtils.i(TAG, "usbPort-->" + usbPort);
        int port;
        if (usbPort != null) {
            if (usbPort.equals(USB_FLAG)) {
                LogUtils.i(TAG, "1");
                port = Parameter.USB_1_PORT;
            } else {
                LogUtils.i(TAG, "2");
                port = Parameter.USB_2_PORT;
            }
        } else {
            LogUtils.i(TAG, "mCurrentUSBPort-->" + mCurrentUSBPort);
            port = mCurrentUSBPort;
        }
        return port;
    }

    /**
     * Refreshes mCurrentUSBCount from the two mount checks and returns whether at least one disk
     * is mounted. Unlike checkUSBMountStatus, it neither picks a port nor changes the root path.
     */
    private boolean usbMount() {
        boolean u2 = UsbDiskUtil.isUsbDiskMounted(Parameter.USB2_MOUNT_PATH);
        boolean u1 = UsbDiskUtil.isUsbDiskMounted(Parameter.USB1_MOUNT_PATH);
        boolean result;
        if (u1 && u2) {
            result = true;
            mCurrentUSBCount = 2;
        } else if (!u1 && !u2) {
            result = false;
            mCurrentUSBCount = 0;
        } else {
            result = true;
            mCurrentUSBCount = 1;
        }
        return result;
    }

    /**
     * Assigned in the constructor; the field has no initializer, so that value stays. onCreate
     * hands it to VideoPlayerManager.
     */
    private AudioSourceManager.OnAudioSourceChangeListener mAudioChangeListener;

}
