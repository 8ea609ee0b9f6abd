/*
 * Feedback entry held in ORMLite table feedback until FeedbackTask posts it; a successful post
 * deletes the row.
 */
package com.belvilor.android.general_women.feedback;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 用户提交的反馈对象
 */
@DatabaseTable(tableName = "feedback")
public class Feedback {
	@DatabaseField(generatedId=true)
	public long id;
	
	@DatabaseField
	public String info;
	
	@DatabaseField
	public String contact;
	
	@DatabaseField
	public String sessId;
	
	@DatabaseField
	public String preInfoIds;
	
	/**
	 * When videoWid is set, FeedbackTask also sends videoTitle and videoUrl.
	 */
	@DatabaseField
	public String videoWid;
	
	@DatabaseField
	public String videoTitle;
	
	@DatabaseField
	public String videoUrl;
	
	@DatabaseField
	public String messageId;
}
