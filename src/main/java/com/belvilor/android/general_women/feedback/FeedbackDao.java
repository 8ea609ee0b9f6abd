/*
 * Singleton ORMLite accessor for Feedback rows; FeedbackTask reads all pending rows and deletes
 * each one the server accepts.
 */
package com.belvilor.android.general_women.feedback;

import com.belvilor.android.framework.store.dao.AbstractDao;

/**
 * 反馈信息存取类
 */
public class FeedbackDao  extends AbstractDao<Feedback> {

	private static class FeedbackDaoHolder {
		private static FeedbackDao instance = new FeedbackDao();
	}
	
	public FeedbackDao() {
		super(Feedback.class);
	}
	
	public static FeedbackDao getInstance() {
		return FeedbackDaoHolder.instance;
	}
}
