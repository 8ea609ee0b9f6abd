/*
 * Shared MyTopic DAO that adds nothing to AbstractDao; the nested holder class creates its one
 * instance on the first getInstance call.
 */
package com.belvilor.android.framework.store.dao;

import com.belvilor.android.framework.store.model.MyTopic;

public class MyTopicDao extends AbstractDao<MyTopic>{

	public MyTopicDao() {
		super(MyTopic.class);
	}
	
	public static MyTopicDao getInstance() {
		return MyTopicDaoHolder.instance;
	}

	private static class MyTopicDaoHolder {

		private static MyTopicDao instance = new MyTopicDao();

	}
}
