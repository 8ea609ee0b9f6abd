/*
 * Topic record in table v_topic with a generated id, so the same cid can be stored in several
 * rows, for instance with different videoWid values. Fields marked Expose travel through Gson in
 * exposed-only mode. children holds nested topics in memory only and has no column.
 */
package com.belvilor.android.framework.store.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

@DatabaseTable(tableName = "v_topic")
public class Topic implements Serializable {

	private static final long serialVersionUID = -1227939717518142102L;

	@DatabaseField(generatedId = true)
	public long id;

	@Expose
	@DatabaseField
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
	
	/**
     * 关联videowid
     */
	@DatabaseField
    public String videoWid;

	@Expose
	public List<Topic> children;
}
