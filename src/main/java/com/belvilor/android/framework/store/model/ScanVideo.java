/*
 * Entity for table s_video that mirrors a Video field by field. Its copy constructor copies the
 * same fields as the v_downloads and v_fav copies, and shares the urls and topics lists with the
 * source.
 */
package com.belvilor.android.framework.store.model;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "s_video")
public class ScanVideo extends Video {

	private static final long serialVersionUID = -1227939717518142102L;

	public ScanVideo(){
		
	}
	
	public ScanVideo(Video video){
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
		// This copies the source's updateTime instead of taking the current time. Because it reads
		// the field directly rather than calling getUpdateTime, a source value of 0 stays 0 here.
		this.updateTime = video.updateTime;
		this.preview = video.preview;
		this.download_url = video.download_url;
		this.videoSize = video.videoSize;
		this.ctag = video.ctag;
	}
}
