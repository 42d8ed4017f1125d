/*
 * Plays a list of media items on a SurfaceView through one MediaPlayer and mirrors title, elapsed
 * and total time, and play state to a ClusterManager. The surface lifecycle gates playback:
 * surfaceCreated builds a fresh player and posts a delayed message, and its handler calls
 * playInitAutoPlay. playInitAutoPlay sets the data source and starts asynchronous preparation, and
 * preparedListener then either starts playback through play() or only seeks, depending on the
 * resume and vehicle flags. surfaceDestroyed saves the position and releases the player so a later
 * surfaceCreated can resume from it. The context must implement ChangeItemListener and the
 * MediaPlayer completion, error and info listener interfaces, because it is cast to each.
 */
package gaei.video.common;

import android.cluster.ClusterManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioSourceManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import gaei.video.application.UsbVideoApplication;
import gaei.video.util.LogUtils;
import gaei.video.util.Parameter;

import java.io.IOException;
import java.util.List;

/**
 * Implements SurfaceHolder.Callback so that surface creation and destruction drive player setup
 * and teardown.
 */
public class VideoPlayerManager implements SurfaceHolder.Callback {
    private static final String TAG = "VideoPlayerManager";
    /**
     * Every error code is negative and RESULT_OK is the only success value; the handler and
     * preparedListener treat any result below zero as failure.
     */
    public static final int RESULT_ERROR = -1;
    public static final int RESULT_ERROR_NOT_PLAY = -2;
    public static final int RESULT_ERROR_REQUEST_AUDIO_FAILED = -3;
    public static final int RESULT_ERROR_LIST_EMPTY = -4;
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR_INIT_FAILED = -100;
    public static final int RESULT_ERROR_VEHICLE_BANNED_PLAY = -5;
    /**
     * Value of mCurrentPlayStatus once a display has been attached; -1 marks a player fresh from
     * initMediaPlayer.
     */
    private static final int PLAYER_STATUS_OK = 1;
    private static final int AUTO_PLAY_ID = 1;
    /**
     * Delay in milliseconds before the handler runs playInitAutoPlay, used both for first start
     * and for retries after an IllegalStateException.
     */
    private static final int AUTO_PLAY_NOTICE_DELAY = 20;
    private MediaPlayer mMediaPlayer;
    private boolean mIsAudioFocusOn = false;
    private int mCurrentPlayIndex = 0;
    /**
     * Set to -1 by initMediaPlayer and to PLAYER_STATUS_OK by playInitAutoPlay; surfaceDestroyed
     * saves the position only when it is not -1.
     */
    private volatile int mCurrentPlayStatus = -1;
    private int mLastPlayStatus = -1;
    /**
     * Resume position in milliseconds; it outlives the player released in surfaceDestroyed and is
     * applied again after the next preparation.
     */
    private int mCurrentPlayPosition = 0;
    private String mCurrentMovieName;
    /**
     * Cached in onPrepared and 0 until then; setPosition and getCurrentPosition clamp against it.
     */
    private int mMovieDuration = 0;
    /**
     * True only from onPrepared until the next reset or release; play, pause, setPosition and the
     * time getters refuse to act while it is false.
     */
    private boolean mIsMediaPlayerInitOK = false;
    /**
     * Set only by Release, so surfaceDestroyed leaves an already released player alone.
     */
    private boolean mIsExitFlag = false;
    private boolean mSurfaceCreateFlag = false;
    /**
     * Combined with mIsVehicleCanPlayFlag in getResumeAutoPlayFlag; both must be true for playback
     * to start.
     */
    private boolean mIsResumeAutoPlayFlag = true;
    private boolean mIsVehicleCanPlayFlag = false;
    private Context mContext;
    private ChangeItemListener mFileChangeListener;
    private List<MediaFolderAndFileItem> mCurrentPlayList;
    private UsbVideoApplication mApp;
    private SurfaceView mSurfaceView;

    private AudioSourceManager mAudioSourceManager;
    private AudioSourceManager.OnAudioSourceChangeListener mAudioListener;
    private ClusterManager mClusterManager;

    /**
     * Leaves mSurfaceView null until setSurfaceView is called; playInitAutoPlay reads its holder
     * whenever the player is fresh, so the view must be set before that call.
     */
    public VideoPlayerManager(Context context,
                              AudioSourceManager.OnAudioSourceChangeListener listener) {
        LogUtils.d(TAG, "VideoPlayerManager create");
        mContext = context;
        mApp = (UsbVideoApplication) mContext.getApplicationContext();
        // The cast throws ClassCastException at construction if the context does not implement
        // ChangeItemListener.
        mFileChangeListener = (ChangeItemListener) mContext;
        mIsExitFlag = false;
        mAudioListener = listener;
        mAudioSourceManager = new AudioSourceManager(mContext);
        mClusterManager = (ClusterManager) mContext.getSystemService("cluster");
    }

    public VideoPlayerManager(SurfaceView view, Context context,
                              AudioSourceManager.OnAudioSourceChangeListener listener) {
        LogUtils.d(TAG, "VideoPlayerManager create");
        mSurfaceView = view;
        mContext = context;
        mApp = (UsbVideoApplication) mContext.getApplicationContext();
        mFileChangeListener = (ChangeItemListener) mContext;
        mIsExitFlag = false;
        mAudioListener = listener;
        mAudioSourceManager = new AudioSourceManager(mContext);
        mClusterManager = (ClusterManager) mContext.getSystemService("cluster");
    }

    public void setSurfaceView(SurfaceView view) {
        LogUtils.d(TAG, "VideoPlayerManager view = " + view);
        mSurfaceView = view;
    }

    /**
     * Stores the list, index and resume position, then starts preparation when the index fits.
     * Example: a 3-item list with index 3 fails because 3 < 4; index 2 passes. The list is stored
     * even when the index is rejected.
     */
    public int setPlayList(List<MediaFolderAndFileItem> list, int index, int position) {
        LogUtils.d(TAG, "setPlayList position=" + position);
        mCurrentPlayList = list;
        mCurrentPlayIndex = index;
        mCurrentPlayPosition = position;
        int ret = RESULT_ERROR;

        if (mCurrentPlayList.size() < index + 1) {
            LogUtils.d(TAG, "setPlayList error: index > total size");
        } else {
            LogUtils.d(TAG, "setPlayList mCurrentPlayList=" + mCurrentPlayList.get(0).getDisplayName());
            mApp.setCurrentPlayIndex(mCurrentPlayIndex);
            // Returns RESULT_OK even when playInitAutoPlay only waits for the surface.
            ret = playInitAutoPlay();
        }

        return ret;
    }

    /**
     * Stores the list and index without starting playback and leaves the resume position
     * unchanged.
     */
    public int setPlayList(List<MediaFolderAndFileItem> list, int index) {
        LogUtils.d(TAG, "setPlayList");
        mCurrentPlayList = list;
        mCurrentPlayIndex = index;
        int ret = RESULT_ERROR;

        if (mCurrentPlayList.size() < index + 1) {
            LogUtils.d(TAG, "setPlayList error: index > total size");
        } else {
            mApp.setCurrentPlayIndex(mCurrentPlayIndex);

            ret = RESULT_OK;
        }

        return ret;
    }

    /**
     * Finds the current play path in the new list and points the index at it; if the path is
     * absent, the previous index is kept. Returns the new list size.
     */
    public int updatePlayList(List<MediaFolderAndFileItem> list) {
        LogUtils.d(TAG, "updatePlayList");
        mCurrentPlayList = list;
        int i = 0, max = mCurrentPlayList.size();
        String path = mApp.getCurPlayPath();

        for (i = 0; i < max; i++) {
            if (path.equals(mCurrentPlayList.get(i).getPath())) {
                mCurrentPlayIndex = i;

                break;
            }
        }

        mApp.setCurrentPlayIndex(mCurrentPlayIndex);

        return max;
    }

    public int getPlayListCount() {
        // -1 means no list has been set, as distinct from an empty list, which gives 0.
        return mCurrentPlayList == null ? -1 : mCurrentPlayList.size();
    }

    public String getCurrentMovieName() {
        return mCurrentMovieName;
    }

    /**
     * Removes the item at the current index from both this list and the application's total list
     * at the same index. An out-of-range index removes nothing and still yields RESULT_OK; only a
     * null list gives RESULT_ERROR.
     */
    public int removeErrorFile() {
        LogUtils.d(TAG, "removeErrorFile");
        int ret = RESULT_OK;

        if (mCurrentPlayList == null) {
            ret = RESULT_ERROR;
        } else {
            int listcount = mCurrentPlayList.size();

            if (mCurrentPlayIndex >= listcount || listcount <= 0 || mCurrentPlayIndex < 0) {
                return ret;
            }

            mCurrentPlayList.remove(mCurrentPlayIndex);
            mApp.getTotalPlayList().remove(mCurrentPlayIndex);

            // Steps back so that a following playNext lands on the item after the removed one.
            // Example: [A,B,C] at index 1 loses B, giving [A,C] at index 0, and playNext moves to
            // C; at index 0 losing A gives -1, and playNext moves to B.
            mCurrentPlayIndex--;
        }

        return ret;
    }

    /**
     * Advances and wraps. Example: with 3 items, index 2 goes to 0, and index -1 left by
     * removeErrorFile goes to 0.
     */
    public int playNext() {
        int ret = RESULT_OK;

        if (mCurrentPlayList == null) {
            ret = RESULT_ERROR_NOT_PLAY;
        } else {
            int listcount = mCurrentPlayList.size();

            if (mCurrentPlayIndex + 1 >= listcount) {
                mCurrentPlayIndex = 0;
            } else {
                mCurrentPlayIndex++;
            }

            // A new item starts from its beginning instead of the saved position.
            mCurrentPlayPosition = 0;
            ret = playInitAutoPlay();
        }

        return ret;
    }

    /**
     * Steps back and wraps. Example: with 3 items, index 0 goes to 2; an index of -1 stays -1 here
     * and checkListAndIndexValid raises it to 0.
     */
    public int playPrev() {
        int ret = RESULT_OK;

        if (mCurrentPlayList == null) {
            ret = RESULT_ERROR_NOT_PLAY;
        } else {
            if (mCurrentPlayIndex == 0 && mCurrentPlayList.size() > 0) {
                mCurrentPlayIndex = mCurrentPlayList.size() - 1;
            } else if (mCurrentPlayIndex > 0) {
                mCurrentPlayIndex--;
            }

            mCurrentPlayPosition = 0;
            ret = playInitAutoPlay();
        }

        return ret;
    }

    /**
     * Prepares the current item: it needs a created surface, replaces or resets the player, picks
     * the path, attaches the display on a fresh player, sets the data source and calls
     * prepareAsync. Playback itself starts later in preparedListener. Synchronized so the handler
     * and direct callers cannot interleave player setup.
     */
    public synchronized int playInitAutoPlay() {
        LogUtils.d(TAG, "playInitAutoPlay start...");
        int ret = RESULT_OK;
        String name = null;
        // Cleared first so the playback controls refuse to act until onPrepared sets it again.
        mIsMediaPlayerInitOK = false;

        // Returns RESULT_OK without work; surfaceCreated later posts AUTO_PLAY_ID, which runs this
        // method again.
        if (!mSurfaceCreateFlag) {
            LogUtils.d(TAG, "play init wait surface create...");

            return ret;
        }

        if (mMediaPlayer == null) {
            resetMediaPlayer();
        }

        // Stopping and then resetting returns the player to the idle state, where MediaPlayer
        // accepts setDataSource.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }

        mMediaPlayer.reset();
        mMovieDuration = 0;

        if (!checkListAndIndexValid()) {
            LogUtils.d(TAG, "playInitAutoPlay current list is invalid. Going to rescan database");
            ret = RESULT_ERROR_LIST_EMPTY;

            return ret;
        }

        name = mCurrentPlayList.get(mCurrentPlayIndex).getPath();
        LogUtils.i(TAG, "name-->" + name);

        if (name == null) {
            ret = RESULT_ERROR_LIST_EMPTY;

            return ret;
        }

        // The saved position applies only to the same file the application last played. Example:
        // position 30000 with an equal path is kept; with a different path it becomes 0.
        if (mCurrentPlayPosition > 0 && !name.equals(mApp.getCurPlayPath())) {
            mCurrentPlayPosition = 0;
        }

        LogUtils.d(TAG, "file name = " + name + " position=" + mCurrentPlayPosition);
        mCurrentMovieName = mCurrentPlayList.get(mCurrentPlayIndex).getName();
        LogUtils.i(TAG, "mCurrentMovieName-->" + mCurrentMovieName);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        LogUtils.d(TAG, "**** mCurrentPlayStatus **** val = " + mCurrentPlayStatus);

        // The display is attached only when status is -1, which initMediaPlayer sets for each new
        // player; after status becomes PLAYER_STATUS_OK, later calls on that player skip this
        // step.
        if (mCurrentPlayStatus == -1) {
            if (mSurfaceView.getHolder() == null) {
                LogUtils.d(TAG, "surfaceView holder is null!");
            } else {
                LogUtils.d(TAG, "mediaplayer set display surface!");
                mMediaPlayer.setDisplay(mSurfaceView.getHolder());
            }
        }

        mCurrentPlayStatus = PLAYER_STATUS_OK;

        // Each failure replaces the player through resetMediaPlayer. IOException and
        // SecurityException give RESULT_ERROR, and IllegalArgumentException gives
        // RESULT_ERROR_LIST_EMPTY; IllegalStateException schedules a retry and returns RESULT_OK.
        try {
            mMediaPlayer.setDataSource(name);
        } catch (IOException e1) {
            e1.printStackTrace();
            LogUtils.d(TAG, "playInit FILE error" + e1.toString());
            resetMediaPlayer();
            ret = RESULT_ERROR;

            return ret;
        } catch (IllegalArgumentException e2) {
            e2.printStackTrace();
            resetMediaPlayer();
            ret = RESULT_ERROR_LIST_EMPTY;

            return ret;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            resetMediaPlayer();
            mHandler.sendEmptyMessageDelayed(AUTO_PLAY_ID, AUTO_PLAY_NOTICE_DELAY);
            LogUtils.d(TAG, "playInitAutoPlay IllegalStateException, reset mediaPlayer");

            return ret;
        } catch (SecurityException e3) {
            e3.printStackTrace();
            resetMediaPlayer();
            ret = RESULT_ERROR;

            return ret;
        }

        try {
            // Returns at once; preparedListener continues the work when preparation finishes.
            mMediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            resetMediaPlayer();
            mHandler.sendEmptyMessageDelayed(AUTO_PLAY_ID, AUTO_PLAY_NOTICE_DELAY);
            LogUtils.d(TAG, "playInitAutoPlay IllegalStateException, reset mediaPlayer");

            return ret;
        }

        // The listener and the application's path and index are updated only after preparation has
        // started without error.
        mFileChangeListener.changeFile(name);
        mApp.setCurPlayPath(name);
        mApp.setCurrentPlayIndex(mCurrentPlayIndex);
        LogUtils.d(TAG, "playInit wait prepare complete!");

        return ret;
    }

    /**
     * True when a non-empty list is set; as a side effect, a negative index such as -1 left by
     * removeErrorFile is raised to 0.
     */
    private boolean checkListAndIndexValid() {
        boolean isvalid = false;

        if (mCurrentPlayList != null) {
            if (mCurrentPlayList.size() > 0) {
                isvalid = true;

                if (mCurrentPlayIndex < 0) {
                    mCurrentPlayIndex = 0;
                }
            }
        }

        return isvalid;
    }

    /**
     * Checks preparation, then the audio source, then both play flags. Example: when the audio
     * source is granted but the vehicle flag is false, it returns RESULT_ERROR_VEHICLE_BANNED_PLAY
     * without starting. An exception from the player gives RESULT_ERROR.
     */
    public int play() {
        LogUtils.i(TAG, "play()");
        int ret = RESULT_ERROR;

        if (!mIsMediaPlayerInitOK) {
            return RESULT_ERROR_INIT_FAILED;
        } else {
            try {
                requestAudioSource();

                if (mIsAudioFocusOn) {
                    if (getResumeAutoPlayFlag()) {
                        mMediaPlayer.start();
                        ret = RESULT_OK;
                    } else {
                        ret = RESULT_ERROR_VEHICLE_BANNED_PLAY;
                    }
                } else {
                    return RESULT_ERROR_REQUEST_AUDIO_FAILED;
                }
            } catch (Exception e) {
                LogUtils.d(TAG, e.toString());
                ret = RESULT_ERROR;
            }
        }

        return ret;
    }

    /**
     * Requests the audio source only while it is not held, and treats the request as granted when
     * bit value 2 is set in the result. Example: 3 & 2 = 2 is granted, and 1 & 2 = 0 is not.
     */
    public void requestAudioSource() {
        LogUtils.d(TAG, "requestAudioSource() mIsAudioFocusOn-->" + getAudioFocusStatus());
        int nRet;
        if (!getAudioFocusStatus()) {
            nRet = mAudioSourceManager.requestAudioSource(mAudioListener, 12);

            if ((nRet & 2) == 2) {
                setAudioFocusStatus(true);
            } else {
                LogUtils.d(TAG, "requestAudioFocus failed!");
                setAudioFocusStatus(false);
            }
        }
    }

    /**
     * Guarded by mAudioFocusLock because the audio source listener may update the status from
     * another thread.
     */
    public void setAudioFocusStatus(boolean audioFocusOn) {
        synchronized (mAudioFocusLock) {
            this.mIsAudioFocusOn = audioFocusOn;
        }
    }

    public boolean getAudioFocusStatus() {
        synchronized (mAudioFocusLock) {
            return mIsAudioFocusOn;
        }
    }

    /**
     * Field initializers run before the constructor body, so the lock exists before any status
     * call.
     */
    Object mAudioFocusLock = new Object();

    /**
     * Cluster time and paused status are sent only while the vehicle flag allows playback.
     */
    public int pause() {
        int ret = RESULT_OK;
        LogUtils.i(TAG, "pause() ");

        if (!mIsMediaPlayerInitOK) {
            return RESULT_ERROR_INIT_FAILED;
        }

        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();

            if (mIsVehicleCanPlayFlag) {
                notifyFwVideoTime(getCurrentPosition(), getDuration());
                notifyFwVideoPlayStatus(false);
            }
        } else {
            ret = RESULT_ERROR_NOT_PLAY;
        }

        return ret;
    }

    public void setResumeAutoPlay(boolean enable) {
        mIsResumeAutoPlayFlag = enable;
    }

    public void setVehicleCanPlay(boolean enable) {
        mIsVehicleCanPlayFlag = enable;
    }

    public boolean getResumeAutoPlayFlag() {
        return mIsResumeAutoPlayFlag && mIsVehicleCanPlayFlag;
    }

    /**
     * Calls stop on any existing player without checking preparation, and always reports
     * RESULT_OK.
     */
    public int stop() {
        if (mMediaPlayer != null) {
            LogUtils.d(TAG, "stop");
            mMediaPlayer.stop();
        }

        return RESULT_OK;
    }

    public boolean isInit() {
        return mIsMediaPlayerInitOK;
    }

    public boolean isPlay() {
        return mMediaPlayer != null && mIsMediaPlayerInitOK ? mMediaPlayer.isPlaying() : false;
    }

    /**
     * Sets the exit flag so that surfaceDestroyed skips the released player, and drops pending
     * auto-play messages so the handler cannot rebuild playback.
     */
    public void Release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }

        mIsMediaPlayerInitOK = false;
        mMediaPlayer = null;
        mIsExitFlag = true;
        mHandler.removeMessages(AUTO_PLAY_ID);
    }

    /**
     * Uses the same source id 12 that requestAudioSource requests.
     */
    public void abandonAudioSource() {
        mAudioSourceManager.abandonAudioSource(12);
    }

    /**
     * Same teardown as Release except that the exit flag is left unset, so later surface events
     * still rebuild the player.
     */
    public void ReleaseMediaPlayer() {
        LogUtils.d(TAG, "ReleaseMediaPlayer");

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }

        mIsMediaPlayerInitOK = false;
        mMediaPlayer = null;
        mHandler.removeMessages(AUTO_PLAY_ID);
    }

    /**
     * Always yields a new player; the listeners come from the context and the status is -1, so the
     * next playInitAutoPlay attaches the display.
     */
    private synchronized void initMediaPlayer() {
        if (mMediaPlayer != null) {
            ReleaseMediaPlayer();
        }

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnCompletionListener((MediaPlayer.OnCompletionListener) mContext);
        mMediaPlayer.setOnErrorListener((MediaPlayer.OnErrorListener) mContext);
        mMediaPlayer.setOnInfoListener((MediaPlayer.OnInfoListener) mContext);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mIsMediaPlayerInitOK = false;
        mMediaPlayer.setOnPreparedListener(preparedListener);
        LogUtils.d(TAG, "media player create");
        mCurrentPlayStatus = -1;
    }

    public void resetMediaPlayer() {
        LogUtils.d(TAG, "resetMediaPlayer");
        initMediaPlayer();
    }

    /**
     * Caches the duration and marks the player prepared, then branches on getResumeAutoPlayFlag.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            LogUtils.d(TAG, "onPrepared");
            mMovieDuration = mMediaPlayer.getDuration();
            mIsMediaPlayerInitOK = true;

            // In this branch the player seeks to the saved position, including 0, and takes the
            // audio source without starting, and the cluster is not notified.
            if (!getResumeAutoPlayFlag()) {
                LogUtils.d(TAG, "user pause cant auto play!");

                if (mCurrentPlayPosition >= 0) {
                    setPosition(mCurrentPlayPosition);
                }

                requestAudioSource();
                mFileChangeListener.AutoPlay(false);
            } else {
                // Playback is started before the seek, and the listener learns whether it began.
                if (play() < 0) {
                    LogUtils.d(TAG, "play error");
                    mFileChangeListener.AutoPlay(false);
                } else {
                    LogUtils.d(TAG, "preparedListener auto play ok!");
                    mFileChangeListener.AutoPlay(true);
                }

                if (mCurrentPlayPosition > 0) {
                    LogUtils.d(TAG, "onPrepared seekto=" + mCurrentPlayPosition);
                    mMediaPlayer.seekTo(mCurrentPlayPosition);
                }

                // Sends the title, then the time, then the actual play state to the cluster after
                // the seek.
                notifyFwVideoTitle(mCurrentMovieName);
                notifyFwVideoTime(getCurrentPosition(), getDuration());
                notifyFwVideoPlayStatus(mMediaPlayer.isPlaying());
                LogUtils.d(TAG, "onPrepared ok! duration = " + mMovieDuration);
            }
        }
    };

    /**
     * Clamps into 0..duration. Example: -5 becomes 0, and 90000 with a 60000 duration becomes
     * 60000.
     */
    public int setPosition(int post) {
        int ret = RESULT_OK;

        if (!mIsMediaPlayerInitOK) {
            return RESULT_ERROR_INIT_FAILED;
        }

        int p;

        if (post >= 0) {
            p = post;
        } else {
            p = 0;
        }

        if (p > mMovieDuration) {
            p = mMovieDuration;
        }

        mMediaPlayer.seekTo(p);
        LogUtils.d(TAG, "setPosition post=" + post + " p = " + p);

        return ret;
    }

    /**
     * Setting -1 makes the next playInitAutoPlay reattach the display and makes surfaceDestroyed
     * skip saving the position.
     */
    public int setPlayerStatus(int player_status) {
        mCurrentPlayStatus = player_status;

        return RESULT_OK;
    }

    /**
     * Reads the duration from the player once if onPrepared cached 0 or less.
     */
    public int getDuration() {
        int ret = 0;

        if (!mIsMediaPlayerInitOK) {
            ret = RESULT_ERROR_INIT_FAILED;
        } else {
            if (mMovieDuration <= 0) {
                mMovieDuration = mMediaPlayer.getDuration();
            }

            ret = mMovieDuration;
        }

        return ret;
    }

    /**
     * Capped at the cached duration, so the cluster never receives an elapsed time past the end.
     */
    public int getCurrentPosition() {
        int c = 0;

        if (!mIsMediaPlayerInitOK) {
            c = RESULT_ERROR_INIT_FAILED;
        } else {
            c = mMediaPlayer.getCurrentPosition();

            if (c > mMovieDuration) {
                c = mMovieDuration;
            }

            LogUtils.i(TAG, "currentPosition-->" + c);
        }

        return c;
    }

    /**
     * Replaces any existing player and attaches the new surface at once.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtils.d(TAG, "surfaceCreated post=" + mCurrentPlayPosition +
                " init status=" + mIsMediaPlayerInitOK);
        initMediaPlayer();

        if ((mSurfaceView != null) && (mSurfaceView.getHolder() != null)) {
            mMediaPlayer.setDisplay(mSurfaceView.getHolder());
        }

        mSurfaceCreateFlag = true;

        if ((mCurrentPlayList != null) && (mCurrentPlayList.size() > 0)) {
            LogUtils.d(TAG, "surfaceCreated auto play!");
            // Playback is started through the delayed handler message rather than by a direct call
            // to playInitAutoPlay.
            mHandler.sendEmptyMessageDelayed(AUTO_PLAY_ID, AUTO_PLAY_NOTICE_DELAY);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Clears the surface flag first, so playInitAutoPlay waits until the surface returns.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtils.d(TAG, "surfaceDestroyed");
        mSurfaceCreateFlag = false;

        if (!mIsExitFlag && mMediaPlayer != null) {
            if (mCurrentPlayStatus != -1) {
                // Saved here so that the next preparation of the same file seeks back to it.
                mCurrentPlayPosition = mMediaPlayer.getCurrentPosition();

                if (mMediaPlayer.isPlaying()) {
                    notifyFwVideoPlayStatus(false);
                    notifyFwVideoTime(mCurrentPlayPosition, getDuration());
                    notifyFwVideoTitle(getCurrentMovieName());
                    mMediaPlayer.stop();
                }

                // The display is detached before release because the surface is going away.
                mMediaPlayer.setDisplay(null);
                mIsMediaPlayerInitOK = false;
                ReleaseMediaPlayer();
                LogUtils.d(TAG, "surfaceDestroyed position=" + mCurrentPlayPosition);
            }
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates this object. A
     * negative result from playInitAutoPlay is reported through onExceptionReport; exceptions are
     * only logged.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == AUTO_PLAY_ID) {
                try {
                    int ret = 0;
                    LogUtils.d(TAG, "AUTO_PLAY init flag=" + mIsMediaPlayerInitOK);
                    ret = playInitAutoPlay();

                    if (ret < 0) {
                        mFileChangeListener.onExceptionReport();
                    }
                } catch (Exception e) {
                    LogUtils.d(TAG, e.toString());
                }
            }
        }
    };

    /**
     * Implemented by the context; changeFile runs after preparation starts, AutoPlay after
     * preparation, and onExceptionReport on a failed auto-play.
     */
    public interface ChangeItemListener {
        void changeFile(String fullpath);

        void AutoPlay(boolean bIsPlay);

        void onExceptionReport();
    }

    /**
     * Splits each time string on colons. Three or more fields are read as hour, minute and second,
     * and fewer as minute and second. Example: "01:02:03" gives curHour 1, curMinute 2 and
     * curSecond 3.
     */
    public void notifyFwVideoTime(long current, long total) {
        LogUtils.d(TAG, " --- notifyFWMusicTime --- current = " + current
                + " --- total = " + total);
        String currentTime = Parameter.millisToString(current);
        String totalTime = Parameter.millisToString(total);

        String[] cur = currentTime.split(":");
        String[] tot = totalTime.split(":");

        Bundle data = new Bundle();

        if (cur.length > 2) {
            data.putInt("curHour", Integer.parseInt(cur[0]));
            data.putInt("curMinute", Integer.parseInt(cur[1]));
            data.putInt("curSecond", Integer.parseInt(cur[2]));
        } else {
            data.putInt("curMinute", Integer.parseInt(cur[0]));
            data.putInt("curSecond", Integer.parseInt(cur[1]));
        }

        if (tot.length > 2) {
            data.putInt("totalHour", Integer.parseInt(tot[0]));
            data.putInt("totalMinute", Integer.parseInt(tot[1]));
            data.putInt("totalSecond", Integer.parseInt(tot[2]));
        } else {
            data.putInt("totalMinute", Integer.parseInt(tot[0]));
            data.putInt("totalSecond", Integer.parseInt(tot[1]));
        }

        LogUtils.i(TAG, "data-->" + data);
        mClusterManager.sendCommand(102, data);
    }

    public void notifyFwVideoTitle(String mediaName) {
        LogUtils.i(TAG, " --- notifyFWMusicTitle --- title = " + mediaName);
        Bundle data = new Bundle();
        data.putString("mediaName", mediaName);
        mClusterManager.sendCommand(101, data);
    }

    /**
     * Called with false on pause and surface teardown, and with the player's actual state after
     * preparation.
     */
    public void notifyFwVideoPlayStatus(boolean start) {
        LogUtils.i(TAG, " --- notifyFwMusicPlayStatus --- isPlay = " + start);

        if (start) {
            mClusterManager.sendCommand(103, 3);
        } else {
            mClusterManager.sendCommand(103, 2);
        }
    }
}
