package gaei.video.fragment;

import gaei.video.common.MediaFolderAndFileItem;

import java.util.List;

/**
 * listView单击点击事件
 * 为Activity提供的回调接口
 *
 */
public interface ListItemClickListener {
	/**
	 * 点击视频文件，开始播放
	 */
	public void listViewClickVideoFile(List<MediaFolderAndFileItem> videoList, int position);
	/**
	 * 回到根节点
	 */
	public void listViewBackToRootNode();
	/**
	 * 进入文件夹，开始加载视频
	 * @param item
	 */
	public void listViewClickFolder(MediaFolderAndFileItem item);
}
