/*
 * Entity for table z_video, a DownloadableVideo whose copy constructor takes another ZeromVideo.
 * It copies the shared Video fields and keeps the source's updateTime instead of the current time.
 * It also carries over the DownloadableVideo fields scaned, tryCount and downloadStatus, so the
 * copy starts in the same download state as the source.
 */
package com.belvilor.android.framework.store.model;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "z_video")
public class ZeromVideo extends DownloadableVideo {

	private static final long serialVersionUID = -1227939717518142102L;
	
	public ZeromVideo(){
		
	}
	
	public ZeromVideo(ZeromVideo video){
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
		this.updateTime = video.updateTime;
		this.preview = video.preview;
		this.download_url = video.download_url;
		this.videoSize = video.videoSize;
		this.ctag = video.ctag;
		// These three fields exist only here; the copy constructors that take a Video cannot copy
		// them and leave them at their defaults.
		this.scaned = video.scaned;
		this.tryCount = video.tryCount;
		this.downloadStatus = video.downloadStatus;
	}
}
