/*
 * Backs a list of folders and video files, each row showing an icon and a name. The name takes the
 * select color when the row is the video now playing, or when it is a folder that holds that video
 * below it; the playing path is read from the application object. A separate preselect index and
 * background flag draw the focus background on one row. setShowListData copies a list in and
 * refreshes, setSelectPosition clamps an index and shows the background, and getView may fill an
 * unset index with the first highlighted video row it binds.
 */
package gaei.video.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gaei.video.R;
import gaei.video.application.UsbVideoApplication;
import gaei.video.common.MediaFolderAndFileItem;
import gaei.video.common.control.GaeiMediumTextView;
import gaei.video.util.Parameter;

import java.util.ArrayList;
import java.util.List;

public class FolderListAdapter extends BaseAdapter {

    private final static String Tag = "FolderListAdapter";
    private LayoutInflater mInflater;
    private List<MediaFolderAndFileItem> mCurrentShowListArray = new ArrayList<MediaFolderAndFileItem>();

    private UsbVideoApplication mApp;
    private Context mContext;

    private int mLastSelectIndex = -1;
    /**
     * Whether the preselect background is drawn on the row at mLastSelectIndex.
     */
    private boolean mIsShowBgFlag = false;

    static class ItemView {
        public ImageView img;
        public TextView  filecount;
        public GaeiMediumTextView filename;
        public TextView  duration;
    }

    public FolderListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mApp = (UsbVideoApplication)mContext.getApplicationContext();
    }

    @Override
    public int getCount() {
        return (mCurrentShowListArray != null) ? mCurrentShowListArray.size() : 0;
    }

    public void setSelectPosition(int position) {
        if(mCurrentShowListArray == null){
            return;
        }
        int listSize = mCurrentShowListArray.size();
        // Clamps into range: with 5 items, 7 becomes 4 and -2 becomes 0. On an empty list -1 is
        // lifted to 0, so the index ends at 0.
        if(position>=listSize){
            position = listSize-1;
        }
        if(position<0){
            position = 0;            
        }
        this.mLastSelectIndex = position;
        mIsShowBgFlag = true;
        notifyDataSetChanged();
    }

    public void setBackgroundSelected(boolean isShow) {        
        this.mIsShowBgFlag = isShow;
        notifyDataSetChanged();
    }
    
    public int getSelectPosition() {
        return this.mLastSelectIndex;
    }
    
    /**
     * Neither refreshes the views nor clears the background flag, and the next getView may set the
     * index again to the playing row.
     */
    public void resetSelectPosition() {
        this.mLastSelectIndex = -1;
    }
    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the MediaFolderAndFileItem, so callers cannot reach the
        // item through this method.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemView itemView = null;
        // A recycled row carries its holder in the tag, which skips repeated findViewById lookups.
        if (convertView == null) {
            itemView = new ItemView();
            convertView = mInflater.inflate(R.layout.video_list_item_layout, null);
            itemView.img = (ImageView) convertView.findViewById(R.id.image);
            itemView.filename = (GaeiMediumTextView) convertView.findViewById(R.id.file_name);
            itemView.filecount = (TextView) convertView.findViewById(R.id.file_count);
            itemView.duration = (TextView) convertView.findViewById(R.id.duration);
            convertView.setTag(itemView);
        } else {
            itemView = (ItemView) convertView.getTag();
        }
        
        MediaFolderAndFileItem mediaItem = mCurrentShowListArray.get(position);
        itemView.img.setBackgroundResource(getItemIcon(mediaItem.getType()));
        if(mediaItem.getType()==Parameter.VIDEO){
            itemView.filename.setText(mediaItem.getDisplayName());
            if(checkItemIsHighlight(mediaItem.getPath())){
                itemView.filename.setTextColor(mContext.getResources().getColor(R.color.listview_item_select_color));
                // Adopts the playing video's row as the selection when none is set, so the
                // preselect background lands there once the flag is on.
                if(mLastSelectIndex==-1){
                    mLastSelectIndex = position;
                }
            }else {
                itemView.filename.setTextColor(Color.WHITE);
            }
        }else {
            Log.i(Tag, "folder");
            itemView.filename.setText(mediaItem.getName());
            if(checkFolderItemIsHighlight(mediaItem.getPath())){
                Log.i(Tag, "增加文件夹高亮");
                itemView.filename.setTextColor(mContext.getResources().getColor(R.color.listview_item_select_color));
            }else{
                itemView.filename.setTextColor(Color.WHITE);
            }
        }
        if(mLastSelectIndex==position && mIsShowBgFlag==true){
            convertView.setBackgroundResource(R.drawable.media_preselected_bg);
        }else{
            convertView.setBackgroundResource(android.R.color.transparent);
        }
        itemView.filecount.setVisibility(View.GONE);

        return convertView;
    }

    public void setShowListData(List<MediaFolderAndFileItem> datalist) {
        // Locks the caller's list while copying it, so a writer that synchronizes on the same list
        // cannot change it mid-copy; the adapter keeps its own copy.
        synchronized (datalist) {
            mCurrentShowListArray.clear();
            mCurrentShowListArray.addAll(datalist);
        }
        this.notifyDataSetChanged();
    }
    
    public void clean(){
        this.mCurrentShowListArray.clear();
        this.notifyDataSetChanged();
    }

    private int getItemIcon(int itemtype) {
        int resultId = R.drawable.video_list_icon_video;

        if (itemtype == Parameter.FOLDER) {
            resultId = R.drawable.video_folder_list_icon;
        }

        return resultId;
    }

    private boolean checkItemIsHighlight(String path){
        return path.equals(mApp.getCurPlayPath());
    }
    
    // A folder is highlighted when the playing file lies below it
    private boolean checkFolderItemIsHighlight(String path){
        boolean isHighLight = true;
        Log.i(Tag, "path = " + path);
        String curPlayPath = mApp.getCurPlayPath();
        Log.i(Tag, "curPlayPath" + curPlayPath);
        // With path /m/A and playing /m/A/x.mp4, the remainder /x.mp4 starts with a slash, so the
        // folder is highlighted. Playing /m/A2/y.mp4 leaves 2/y.mp4, and playing a file at /m/A
        // itself leaves nothing; neither is highlighted.
        if(curPlayPath.startsWith(path)){
            curPlayPath = curPlayPath.replace(path, "");
            if(curPlayPath.length()==0){
                isHighLight = false;
            }else if(curPlayPath.substring(0, 1).equals("/")){
                isHighLight = true;
            }else {
                isHighLight = false;
            }
        }else {
            isHighLight = false;
        }
        return isHighLight;
    }
}
