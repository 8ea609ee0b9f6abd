/*
 * ORMLite entity for table v_downloads that turns a Video into a DownloadableVideo row. The copy
 * constructor copies each shared Video field from the source, keeping the same urls and topics
 * list objects rather than cloning them. It then stamps updateTime with the current time.
 */
package com.belvilor.android.framework.store.model;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "v_downloads")
public class DownloadVideo extends DownloadableVideo {

	private static final long serialVersionUID = -1227939717518142102L;

	/**
	 * ORMLite builds rows through this no-argument constructor when reading from the table.
	 */
	public DownloadVideo(){}

	public DownloadVideo(Video video){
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
		// This replaces the source's value, so the row records when this copy was made.
		this.updateTime = System.currentTimeMillis();
	}
}
