/*
 * Feedback session record that Gson reads from its exposed fields and ORMLite saves in table
 * fb_ms, keyed by messageId.
 */
package com.belvilor.android.general_women.feedback;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 反馈消息问题
 */
@DatabaseTable(tableName = "fb_ms")
public class FbMessageSession implements Serializable {
	private static final long serialVersionUID = -1227939717518142102L;
	
	@Expose
	@DatabaseField
	public long createTime;
	
	@Expose
	@DatabaseField
	public int newCount;
	
	@Expose
	@DatabaseField
	public String message;
	
	@Expose
	@DatabaseField
	public int type;
	
	@DatabaseField
	public String imgUrl;
	
	@Expose
	@DatabaseField
	public String title;
	
	@DatabaseField
	public String url;
	
	@Expose
	@DatabaseField
	public String sessId;
	
	@Expose
	@DatabaseField
	public String selectedPresets;
	
	/**
	 * id=true makes messageId a supplied primary key, so two sessions with the same messageId map
	 * to one row.
	 */
	@Expose
	@DatabaseField(id=true)
	public long messageId;
}
