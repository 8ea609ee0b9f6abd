/*
 * Gson holder for a search result that returns matching ScanVideo items and Topic items side by
 * side, plus a long last_pos value.
 */
package com.belvilor.android.general_women.content;

import com.google.gson.annotations.Expose;
import com.belvilor.android.framework.store.model.ScanVideo;
import com.belvilor.android.framework.store.model.Topic;

import java.util.ArrayList;

/**
 * 搜索返回内容列表
 */
public class SearchContent {
	@Expose
	public ArrayList<ScanVideo> datas;
	@Expose
	public ArrayList<Topic> topics;
	@Expose
	public long last_pos;
}
