/*
 * Gson holder for a list of TVideo groups, each with topic fields and its own ScanVideo list;
 * getTopic turns a group into a Topic.
 */
package com.belvilor.android.general_women.content;

import com.google.gson.annotations.Expose;
import com.belvilor.android.framework.store.model.ScanVideo;
import com.belvilor.android.framework.store.model.Topic;

import java.util.List;

/**
 * 好视频列表
 */
public class GoodVideosContent {
	
	@Expose
	public List<TVideo> topics;
	
	public static class TVideo {
		@Expose
		public String cid;
		
		@Expose
		public String name;
		
		@Expose
		public long lastUpdate;
		
		@Expose
		public int videoCount;
		
		@Expose
		public int likeCount;
		
		public boolean expand = false;
		
		@Expose
		public List<ScanVideo> videos;
		/**
		 * Copies only the five scalar fields into a new Topic; videos and expand are not carried
		 * over.
		 */
		public Topic getTopic() {
			Topic tp = new Topic();
			tp.cid = cid;
			tp.name = name;
			tp.lastUpdate = lastUpdate;
			tp.videoCount = videoCount;
			tp.likeCount = likeCount;
			return tp;
		}
	}
}
