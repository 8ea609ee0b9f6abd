/*
 * Stores Url rows tied to a video through videoWid. OfflineVideoDao.save fills them and
 * getUrlsByVideoId reads them.
 */
package com.belvilor.android.framework.store.dao;

import com.belvilor.android.framework.store.model.Url;
import com.belvilor.android.framework.utils.CommonUtil;

import java.util.List;

public class UrlDao extends AbstractDao<Url>{

	public UrlDao() {
		super(Url.class);
	}

	public static UrlDao getInstance() {
		return UrlDaoHolder.instance;
	}

	public static class UrlDaoHolder {

		public static UrlDao instance = new UrlDao();

	}

	public List<Url> getUrlsByVideoId(String videoWid){
		return getListForEq(Url.class, "videoWid", videoWid);
	}

	/**
	 * Each url gets videoWid before the batch save. A list that CommonUtil.isEmpty reports as
	 * empty writes nothing.
	 */
	public void saveUrls(String videoWid, List<Url> urls) {
		if (!CommonUtil.isEmpty(urls)) {
			for (Url url : urls) {
				url.videoWid = videoWid;
			}
			save(urls);
		}
	}
}
