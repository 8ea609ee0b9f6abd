/*
 * Abstract base for the video row types: each subclass names its own table and inherits these
 * columns, with wid as the required primary key. urls and topics are not columns. Their getters
 * return the loaded list when it is non-empty, and otherwise query UrlDao or TopicDao by wid and
 * cache the result in the field. updateTime uses useGetSet, so ORMLite stores the value of
 * getUpdateTime, which substitutes the current time for 0.
 */
package com.belvilor.android.framework.store.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.belvilor.android.framework.store.dao.TopicDao;
import com.belvilor.android.framework.store.dao.UrlDao;
import com.belvilor.android.framework.utils.CommonUtil;

import java.io.Serializable;
import java.util.List;

public abstract class Video implements Serializable {

	private static final long serialVersionUID = -1227939717518142102L;
	/**
	 * 视屏唯一地址
	 */
	@Expose
	@DatabaseField(id = true, canBeNull = false)
	public String wid;

	@Expose
	@DatabaseField
	public String title;

	/**
	 * flash url
	 */
	@Expose
	@DatabaseField
	public String flashUrl;

	/**
	 * 视屏图片
	 */
	@Expose
	@DatabaseField
	public String imgUrl;
	/**
	 * 视屏原始图片
	 */
	@Expose
	@DatabaseField
	public String bigImgUrl;

	@Expose
	@DatabaseField
	public int watchCount;

	@Expose
	@DatabaseField
	public int favCount;

	@Expose
	@DatabaseField
	public String createTime;

	@Expose
	@DatabaseField
	public String uploadTime;

	/**
	 * 文件大小
	 */
	@Expose
	@DatabaseField
	public long fileSize;

	/**
	 * 视屏播放url
	 */
	@Expose
	@DatabaseField
	public String url;

	@Expose
	protected List<Url> urls;

	@Expose
	protected List<Topic> topics;

	/**
	 * 视屏时长
	 */
	@Expose
	@DatabaseField
	public long duration;

	@Expose
	@DatabaseField
	public String tags;

	/**
	 * 视屏评分
	 */
	@Expose
	@DatabaseField
	public float imdbScore;

	/**
	 * 视屏来源
	 */
	@Expose
	@DatabaseField
	public int sourceType;

	/**
	 * 预览地址
	 */
	@Expose
	@DatabaseField
	public String preview;

	/**
	 * 下载地址
	 */
	@Expose
	@DatabaseField
	public String download_url;

	/**
	 * 视频大小
	 */
	@Expose
	@DatabaseField
	public String videoSize;

	@Expose
	@DatabaseField
	public String ctag;

	/**
	 * 更新时间
	 */
	@DatabaseField(useGetSet = true)
	public long updateTime;

	/**
	 * Neither a column nor marked Expose, so it is not stored and Gson skips it in exposed-only
	 * mode.
	 */
	public long sequenceId;

	/**
	 * Example: an updateTime of 0 returns the current clock, so repeated reads before a set can
	 * differ; any nonzero value is returned unchanged.
	 */
	public long getUpdateTime() {
		return updateTime == 0 ? System.currentTimeMillis() : updateTime;
	}

	public void setUpdateTime(long upateTime) {
		this.updateTime = upateTime;
	}

	// Falls back to the stored topics when none are loaded
	public List<Topic> getTopics() {
		if(!CommonUtil.isEmpty(topics)){
			return topics;
		}
		// The query result is assigned back to the field as a cache; an empty result is queried
		// again on the next call.
		topics = TopicDao.getInstance().getTopicsByVideoId(wid);
		return topics;
	}


	// Falls back to the stored urls when none are loaded
	public List<Url> getUrls() {
		if(!CommonUtil.isEmpty(urls)){
			return urls;
		}
		// Same caching as getTopics: a non-empty result is kept, and an empty one means the next
		// call queries again.
		urls = UrlDao.getInstance().getUrlsByVideoId(wid);
		return urls;
	}

	@Override
	public int hashCode() {
		// Returns Object's identity-based hash, so the value does not depend on wid or any other
		// field.
		return super.hashCode();
	}
}
