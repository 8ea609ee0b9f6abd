/*
 * Feedback message record that Gson fills from its exposed fields and ORMLite stores in table
 * fb_msg.
 */
package com.belvilor.android.general_women.feedback;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 反馈消息对象
 */
@DatabaseTable(tableName = "fb_msg")
public class FbMessage implements Serializable {
	private static final long serialVersionUID = -1227939717518142102L;
	
	@Expose
	@DatabaseField
	public String message; //提示信息
	
	@Expose
	@DatabaseField
	public int owner;
	
	@Expose
	@DatabaseField
	public long createTime;
	
	/**
	 * imgUrl and url are stored but not exposed, so an Expose-filtered Gson never fills them.
	 */
	@DatabaseField
	public String imgUrl;
	
	@Expose
	@DatabaseField
	public String title;
	
	@DatabaseField
	public String url;
	
	/**
	 * Generated by the database on insert, so a new object keeps 0 until it is saved.
	 */
	@DatabaseField(generatedId=true)
	public long id;
}
