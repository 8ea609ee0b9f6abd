/*
 * Stores Topic rows tied to a video through videoWid. OfflineVideoDao.save writes them and
 * getTopicsByVideoId reads them back.
 */
package com.belvilor.android.framework.store.dao;

import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.utils.CommonUtil;

import java.util.List;

public class TopicDao extends AbstractDao<Topic>{

	public TopicDao() {
		super(Topic.class);
	}

	public static TopicDao getInstance() {
		return TopicDaoHolder.instance;
	}

	private static class TopicDaoHolder {

		private static TopicDao instance = new TopicDao();

	}

	public List<Topic> getTopicsByVideoId(String videoWid){
		return getListForEq(Topic.class, "videoWid", videoWid);
	}

	/**
	 * Each topic gets videoId before the batch save. A list that CommonUtil.isEmpty reports as
	 * empty writes nothing.
	 */
	public void saveTopics(String videoId, List<Topic> topics) {
		if (!CommonUtil.isEmpty(topics)) {
			for (Topic topic : topics) {
				topic.videoWid = videoId;
			}
			save(topics);
		}
	}

}
