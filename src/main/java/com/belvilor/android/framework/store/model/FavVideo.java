/*
 * Favourite-video row in table v_fav: a Video snapshot plus a favDownload column. The copy
 * constructor copies each shared Video field from the source and keeps the same urls and topics
 * lists. It resets updateTime to the current time, and favDownload stays at its default of 0.
 */
package com.belvilor.android.framework.store.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "v_fav")
public class FavVideo extends Video {

	private static final long serialVersionUID = -1227939717518142102L;

	public FavVideo(){
		
	}
	
	public FavVideo(Video video){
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
	 * Integer flag column; no code here sets it, so new rows store 0.
	 */
	@DatabaseField
	public int favDownload;
}
