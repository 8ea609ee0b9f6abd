/*
 * Holds the server endpoint URLs and builds image and GET URLs. Most endpoint strings are built
 * once at class load from HOST and Config.CLIENT_TAG. TOPIC_IMG_URL and TOPIC_VIDEOS keep a %s
 * slot that String.format fills. parseGetUrl turns a ParamBuilder list into a query string, as
 * TopicLike does for its GET requests.
 */
package com.belvilor.android.general_women.config;

import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.StringUtil;

import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class WaquAPI {

	public static final String HOST = "http://media-app.example/";

	public static final String IMGHOST = "http://img.media-app.example/";

	public static final String UPDATE_URL = HOST + "m/update/general.json";

	public static final String TOPIC_IMG_URL = "http://kss.ksyun.com/com.mediaapp.img/topic/%s.jpg";
	
	public static final String FEEDBACK = "http://feedback.media-app.example/send.json";
	
	public static final String FEEDBACK_SESSION = "http://feedback.media-app.example/user_msg.json";
	
	public static final String FETCH_FEEDBACK_INFO = "http://feedback.media-app.example/fetch_new_count.json";
	
	public static final String POLLING_MSG = "http://feedback.media-app.example/lm.json";

	//硬解码列表URL
	public static final String HARDWARE_DECODER_LIST = "http://media-app.example/m/hwinfo/hw_acc_white_list";

	public static final String NEW_VIDEOS = HOST + "v2.1/m/and/v/" + Config.CLIENT_TAG + "/nv.json";
	
	public static final String PREVIOUS_VIDEOS = HOST + "v2.1/m/and/v/" + Config.CLIENT_TAG + "/pv.json";
	
	public static final String SEARCH_VIDEOS = HOST + "v2/m/and/"+Config.CLIENT_TAG+"/s.json";

	public static final String TOPIC_VIDEOS = HOST + "v2.1/m/and/c/"+Config.CLIENT_TAG+"/%s.json";

	public static final String TOPIC_RANKINGS = HOST + "v2.1/m/and/"+Config.CLIENT_TAG+"/rankings.json";

	public static final String HOTS_TOPICS = HOST + "v2/m/and/"+Config.CLIENT_TAG+"/hotTopics.json";
	
	public static final String HOTS_QUERY = HOST + "v2/m/and/"+Config.CLIENT_TAG+"/hq.json";

	/**
	 * TopicLike uses this one URL both for the liked-list GET and for the like/unlike POST; the
	 * action form field tells the two POSTs apart.
	 */
	public static final String TOPIC_LIKE = HOST + "v2/m/and/" + Config.CLIENT_TAG + "/like.json";

	public static final String TOPIC_RECOM = HOST + "v2/m/and/" + Config.CLIENT_TAG + "/recommTopics.json";

	public static final String SEARCH_TIPS = HOST + "v2/m/and/"+Config.CLIENT_TAG+"/ss.json";
	
	public static final String VIDEO_FAVORITE = HOST + "v2/m/and/"+Config.CLIENT_TAG+"/fav.json";
	
	public static final String LIKE_TOPIC_VIDEOS = HOST + "v2/m/and/"+Config.CLIENT_TAG+"/likedTopicVideos.json";

	public static final String GOOD_TOPIC_VIDEOS = HOST + "v2.1/m/and/v/"+Config.CLIENT_TAG+"/topicwithvideo.json";
	
	public static final String RELATION_VIDEOS = HOST + "v2/m/and/"+Config.CLIENT_TAG+"/vrv.json";

	public static final String NOTICE_TIME = HOST + "m/and/v/" + Config.CLIENT_TAG + "/getNoticeTime.json";

	public static final String SETTINGS_CONFIG = HOST + "v2/m/and/"+Config.CLIENT_TAG+"/upref.json";


	/**
	 * wid must have at least 7 characters, or substring throws StringIndexOutOfBoundsException.
	 * Example: wid abcdefgh gives IMGHOST + thumbnails/ab/cd/efg/abcdefgh.jpg.
	 */
	public static String getThumbnailUrl(String wid) {
		return IMGHOST + "thumbnails/" + wid.substring(0, 2) + "/"
				+ wid.substring(2, 4) + "/" + wid.substring(4, 7) + "/" + wid
				+ ".jpg";
	}


	/**
	 * Appends params to path in list order, with ? before the first and & before the rest.
	 * Example: path P with sid=x and size=20 gives P?sid=x&size=20. Empty params return path
	 * unchanged, and a path that StringUtil.isNull rejects leaves only the query part.
	 */
	public static String parseGetUrl(List<NameValuePair> params, String path) {
		StringBuilder sBuffer = new StringBuilder();
		if (!StringUtil.isNull(path)) {
			sBuffer.append(path);
		}
		if (CommonUtil.isEmpty(params)) {
			return sBuffer.toString();
		} else {
			int count = params.size();
			for (int i = 0; i < count; i++) {
				NameValuePair param = params.get(i);
				if (i == 0) {
					sBuffer.append("?");
				} else {
					sBuffer.append("&");
				}
				// Only values are encoded, by the one-argument URLEncoder.encode, which uses the
				// platform default charset. Names are appended raw, and a null value makes encode
				// throw NullPointerException.
				sBuffer.append(param.getName()).append("=").append(URLEncoder.encode(param.getValue()));
			}
		}
		return sBuffer.toString();
	}
	
}
