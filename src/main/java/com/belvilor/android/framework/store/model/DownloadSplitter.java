/*
 * ORMLite row in table d_splitter that records, for each download URL (the required primary key),
 * a byte count and an update time, tied to a required video wid.
 */
package com.belvilor.android.framework.store.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "d_splitter")
public class DownloadSplitter implements Serializable {

	private static final long serialVersionUID = -1227939717518142102L;

	@DatabaseField(id = true, canBeNull = false)
	public String url;
	
	@DatabaseField
	public long downLength;
	
	@DatabaseField
	public long updateTime;
	
	@DatabaseField(canBeNull = false)
	public String wid;
	
}
