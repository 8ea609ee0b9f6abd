/*
 * Gson holder for the videos of one Topic: the ScanVideo list, the Topic itself and a last_post
 * string from the response.
 */
package com.belvilor.android.general_women.content;

import com.google.gson.annotations.Expose;
import com.belvilor.android.framework.store.model.ScanVideo;
import com.belvilor.android.framework.store.model.Topic;

import java.util.ArrayList;

/**
 * 播单内相关视频列表
 * 
 */
public class VideosContent {
	@Expose
	public ArrayList<ScanVideo> datas;
	@Expose
	public Topic topic;
	@Expose
	public String last_post;
}
