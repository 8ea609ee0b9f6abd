package com.belvilor.android.framework.store.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A pushed message; type 1 is a user/feedback message, 2 or 3 a notice with a web page.
 */
@DatabaseTable(tableName = "message")
public class Message implements Serializable {

	/**
	 * Changing this breaks reading messages serialized with the current value.
	 */
	private static final long serialVersionUID = -1227939717518142102L;

	/**
	 * The pushed id is the table key, so a repeated id maps to one row.
	 */
	@Expose
	@DatabaseField(id = true)
	public long id;

	@Expose
	@DatabaseField
	public int type;

	@Expose
	@DatabaseField
	public String title;

	@Expose
	@DatabaseField
	public String content;

	@Expose
	@DatabaseField
	public String url;

	@Expose
	@DatabaseField
	public long createTime;
}
