/*
 * Watch-history row in table v_his that adds two columns to Video. The copy constructor copies the
 * source's Video fields and stamps updateTime with the current time. localWatch is mapped with
 * useGetSet, so ORMLite saves what getLocalWatch computes from FileHelper.downloadVideo(wid), not
 * the field's own value.
 */
package com.belvilor.android.framework.store.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvilor.android.framework.utils.FileHelper;

@DatabaseTable(tableName = "v_his")
public class HisVideo extends Video{

	private static final long serialVersionUID = -1227939717518142102L;
	
	public HisVideo(){
		
	}
	
	public HisVideo(Video video){
		this.wid = video.wid;
		this.title = video.title;
		this.flashUrl = video.flashUrl;
		this.imgUrl = video.imgUrl;
		this.bigImgUrl = video.bigImgUrl;
		this.watchCount = video.watchCount;
		this.favCount = video.favCount;
		this.createTime = video.createTime;
		this.uploadTime = video.uploadTime;
		this.fileSize = video.fileSize;
		this.url = video.url;
		this.urls = video.urls;
		this.topics = video.topics;
		this.duration = video.duration;
		this.tags = video.tags;
		this.imdbScore = video.imdbScore;
		this.sourceType = video.sourceType;
		this.preview = video.preview;
		this.download_url = video.download_url;
		this.videoSize = video.videoSize;
		this.ctag = video.ctag;
		this.updateTime = System.currentTimeMillis();
	}
	
	/**
	 * Plain long column; nothing in this class writes it, so copies start at 0.
	 */
	@DatabaseField
	public long maxWatchDuration;
	
	/**
	 * getLocalWatch ignores this field and checks the file again on each call. The column
	 * therefore holds the result as of the last save, while the setter only changes the in-memory
	 * field.
	 */
	@DatabaseField(useGetSet=true)
	public int localWatch;

	// 1 if the video has been downloaded locally, else 0
	public int getLocalWatch() {
		return FileHelper.downloadVideo(wid)?1:0;
	}

	public void setLocalWatch(int localWatch) {
		this.localWatch = localWatch;
	}
	
}
