/*
 * Entity for table v_transports built from a TransportEntity by mapping its m-prefixed fields onto
 * Video fields. Fields the entity does not supply, such as flashUrl, the counts, urls and topics,
 * keep Java defaults, and updateTime is set to the current time.
 */
package com.belvilor.android.framework.store.model;

import com.j256.ormlite.table.DatabaseTable;
import com.belvilor.android.framework.transport.TransportEntity;

@DatabaseTable(tableName = "v_transports")
public class TransportVideo extends Video {

	private static final long serialVersionUID = -1227939717518142102L;

	public TransportVideo(){
		
	}
	
	public TransportVideo(TransportEntity entity){
		this.wid = entity.mWid;
		this.title = entity.mFileTitle;
		this.url = entity.mUrl;
		this.imgUrl = entity.mImgUrl;
		this.duration = entity.mDuration;
		this.tags = entity.mTags;
		this.fileSize = entity.mFileLength;
		this.imdbScore = entity.mImdbScore;
		this.preview = entity.mPreviewPath;
		this.updateTime = System.currentTimeMillis();
	}
	
	
}
