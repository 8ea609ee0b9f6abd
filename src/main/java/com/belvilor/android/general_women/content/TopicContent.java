/*
 * Gson holder whose single exposed field, datas, carries the Topic list of the response.
 */
package com.belvilor.android.general_women.content;

import com.google.gson.annotations.Expose;
import com.belvilor.android.framework.store.model.Topic;

import java.util.List;

/**
 * 主题内容列表
 * 
 */
public class TopicContent {

	@Expose
	public List<Topic> datas;
}
