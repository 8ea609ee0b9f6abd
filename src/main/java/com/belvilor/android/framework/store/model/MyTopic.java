/*
 * Topic entry stored in table my_topic with cid as the primary key, so there is at most one row
 * per cid. The Topic constructor copies cid, likeCount, liked, lastUpdate, name and videoCount,
 * but not Topic's generated id, videoWid or children. Expose marks the fields that Gson includes
 * when it is set to exposed-only.
 */
package com.belvilor.android.framework.store.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "my_topic")
public class MyTopic implements Serializable {

	private static final long serialVersionUID = -1227939717518142102L;
	
	@Expose
	@DatabaseField(id = true, canBeNull = false)
	public String cid;

	@Expose
	@DatabaseField
	public long lastUpdate;

	@Expose
	@DatabaseField
	public String name;
	
	@Expose
	@DatabaseField
	public int likeCount;
	
	@Expose
	@DatabaseField
	public int videoCount;
		
	@Expose
	@DatabaseField
	public boolean liked;
	
	public MyTopic(){
		
	}
	
	public MyTopic(Topic topic){
		this.cid = topic.cid;
		this.likeCount = topic.likeCount;
		this.liked = topic.liked;
		this.lastUpdate = topic.lastUpdate;
		this.name = topic.name;
		this.videoCount = topic.videoCount;
	}
}
