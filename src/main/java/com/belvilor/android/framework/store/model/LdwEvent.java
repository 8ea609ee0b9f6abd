/*
 * Row in table ldw keyed by id, which is the plain concatenation of wid, refer and position. For
 * example, wid "w1", refer "home" and position 3 give "w1home3". isSend is an int column that the
 * constructor leaves at 0.
 */
package com.belvilor.android.framework.store.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "ldw")
public class LdwEvent implements Serializable {

	private static final long serialVersionUID = -1227939717518142102L;

	@DatabaseField(id = true, canBeNull = false)
	public String id;

	@DatabaseField
	public String ctag;

	@DatabaseField
	public String wid;

	@DatabaseField
	public String refer;

	@DatabaseField
	public int isSend;

	public LdwEvent(){

	}

	public LdwEvent(String wid, String ctag, int position, String refer) {
		this.wid = wid;
		this.ctag = ctag;
		this.refer = refer;
		this.id = wid + refer + position;
	}
}
