/*
 * Supplies the app-specific identity values that AbstractClientInfo asks its subclasses for,
 * namely the device MAC address from DeviceUtil, the client tag from Config and the version name
 * from WaquApplication. It also holds the short string codes used to name pages and events. The
 * constructor only passes the Context up. The codes are plain constants with no behaviour, and the
 * PAGE_FLAG_ and EVENT_ prefixes on their names are the only thing that groups them.
 */
package com.belvilor.android.general_women;

import android.content.Context;

import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.analytics.AbstractClientInfo;
import com.belvilor.android.framework.utils.DeviceUtil;

/**
 * @Description 统计常量类
 */
public class AnalyticsInfo extends AbstractClientInfo {

	/**
	 * Nothing is added beyond the base constructor; the three overrides below read their values
	 * when called, not at construction.
	 */
	public AnalyticsInfo(Context context) {
		super(context);
	}

	/**
	 * The address comes from a static DeviceUtil getter, so this instance's Context plays no part
	 * in it.
	 */
	@Override
	protected String getMacAddress(){
		return DeviceUtil.getMacAddress();
	}

	/**
	 * Returns the shared client tag from the framework Config, so every AnalyticsInfo instance
	 * reports the same app name.
	 */
	@Override
	protected String getAppName() {
		return Config.CLIENT_TAG;
	}

	/**
	 * Depends on WaquApplication.onCreate having run, because getInstance returns the singleton
	 * assigned there; before that it is null and this call throws NullPointerException.
	 */
	@Override
	protected String getAppVersion() {
		return WaquApplication.getInstance().getVersionName();
	}

	/**
	 * Page flags name screens. These are compile-time String constants, so Java copies their
	 * values into each class that reads them, and a changed value only reaches callers that are
	 * recompiled.
	 */
	public static final String PAGE_FLAG_ACCEPT_TS = "patd";
	public static final String PAGE_FLAG_SEND_CHOOSE_TS = "pstd";
	public static final String PAGE_FLAG_MYTS = "pmytd";
	public static final String PAGE_FLAG_NEAR_TS = "pnts";
	public static final String PAGE_FLAG_POLLING_MESSAGE = "ppm";
	public static final String PAGE_FLAG_PLAY_BIG = "pplayb";
	public static final String PAGE_FLAG_PLAY_SMALL = "pplays";
	public static final String PAGE_FLAG_PLAY_LATEST_SMALL = "ppls";
	public static final String PAGE_FLAG_POLLING_VIDEO = "ppv";
	public static final String PAGE_FLAG_OFFLINE = "pfo";
	public static final String PAGE_FLAG_DOWNLOAD = "pdownload";
	public static final String PAGE_FLAG_FAV = "pfav";
	public static final String PAGE_FLAG_HIS = "phis";
	public static final String PAGE_FLAG_HOME = "phome";
	public static final String PAGE_FLAG_SEARCH = "psearch";
	public static final String PAGE_FLAG_SEARCH_RESULT = "psresult";
	public static final String PAGE_FLAG_SEARCH_HOT = "psearchhots";
	public static final String PAGE_FLAG_SETTINGS = "psettings";

	public static final String PAGE_FLAG_GOOD_TOPIC = "pgtopic";
	public static final String PAGE_FLAG_SEND_FRIEND_APK = "psfa";
	public static final String PAGE_FLAG_TOPIC_ORDER = "pto"; //专辑排序页面
	public static final String PAGE_FLAG_TOPIC_RECOM = "ptr"; //专辑推荐页面

	/**
	 * Most page codes begin with p, but topics and guide do not, and several event codes such as
	 * psw and pls do, so the first letter cannot tell a page code from an event code.
	 */
	public static final String PAGE_FLAG_TOPICS = "topics";
	public static final String PAGE_FLAG_ZEROM = "pzerom";

	public static final String PAGE_FLAG_FEEDBACK_CENTER = "pfbc";
	public static final String PAGE_FLAG_FEEDBACK_SESSION = "pfbs";
	public static final String PAGE_FLAG_FEEDBACK = "pfb";
	public static final String PAGE_FLAG_GUIDE = "guide";

	/**
	 * Event codes start here. No two constants in this class share a value, so a code maps back to
	 * exactly one name; a new constant should keep that, since a new code of "st" would collide
	 * with EVENT_STOP_PLAY.
	 */
	public static final String EVENT_STOP_PLAY = "st";

	public static final String EVENT_START_PLAY = "stp";

	public static final String EVENT_ENTER_CHANNEL_PAGE = "ec";

	public static final String EVENT_EXIT = "et";

	public static final String EVENT_HOME_TAB_SWITCH = "hts";

	public static final String EVENT_FILTER_FAV_HIS_TRANSPORT = "ffht";

	public static final String EVENT_HOME_WAIT = "hwl";

	public static final String EVENT_LAUNCH = "lh";
	/**
	 * 出现新视频时点击数
	 */
	public static final String EVENT_LATEST_VIDEO_CLICK = "lvc";

	/**
	 * The EVENT_PLAY_ codes run from here to EVENT_PLAY_VIDEO_FAILURE; they are only labels, and
	 * whether one is sent for a given stall or error is decided by the caller.
	 */
	public static final String EVENT_PLAY_SMALL_WINDOW = "psw";

	public static final String EVENT_PLAY_START_LOADING_STREAM = "psls";

	public static final String EVENT_PLAY_LOADING_INFO = "pli";

	public static final String EVENT_PLAY_LOADING_STOP = "pls";

	public static final String EVENT_PLAY_LOADING_WART = "plw";

	public static final String EVENT_PLAY_LOADING_OFFLIEN = "plo";

	public static final String EVENT_PLAY_MOBILE_OFFLIEN = "pmo";

	public static final String EVENT_PLAY_ERROR_OFFLIEN = "peo";

	public static final String EVENT_PLAY_ERROR_REPLAY = "per";

	public static final String EVENT_PLAY_ERROR_STOP = "pes";

	public static final String EVENT_PLAY_ULR_PARSE = "pup";

	public static final String EVENT_PLAY_SWITCH_RESOLU_CLICK = "psrc";

	public static final String EVENT_PLAY_VIDEO_FAILURE = "pvf";

	public static final String EVENT_FAV = "fav";

	public static final String EVENT_UN_FAV = "ufav";

	public static final String EVENT_DOWNLOAD = "dv";

	public static final String EVENT_UN_DOWNLOAD = "udv";

	public static final String EVENT_PAGE_LOAD_DATA_TIME = "pldt";

	public static final String EVENT_SHARE = "sv";

	public static final String EVENT_CLICK_LOCAL_VIDEOS = "clv";

	public static final String EVENT_SEND_LOCAL_VIDEOS = "slv";

	public static final String EVENT_CLICK_AUTO_PLAY_PREVIEW = "capp";

	public static final String EVENT_LIST_REPLAY_PREVIEW = "lpp";

	public static final String EVENT_LIST_OFFLINE_CLICK = "loc";

	public static final String EVENT_SEARCH_HISTORY_CLICK = "shisc";

	public static final String EVENT_SEARCH = "search";

	public static final String EVENT_SEARCH_HOTS_CLICK = "shc";

	public static final String EVENT_SEARCH_RESULT_CLICK = "src";

	public static final String EVENT_SEARCH_VOICE_CLICK = "svc";

	public static final String EVENT_SEARCH_RESULT = "sr";

	public static final String EVENT_SEARCH_RESULT_TOPIC_CLICK = "srtc";

	public static final String EVENT_LIKE_TOPIC_CLICK = "ltc";

	public static final String EVENT_UNDO_LIKE_TOPIC_CLICK = "ultc";

	public static final String EVENT_HOME_SWITCH_ZEROM = "hsz";

	public static final String EVENT_CLICK_AUTO_ZEROM = "caz";

	public static final String EVENT_LIST_ITEM_KEEP_VIDEO = "likv";

	public static final String EVENT_LIST_ITEM_DELTE = "lid";

	public static final String EVENT_LIST_ITEM_UNINTEREST = "liut";

	public static final String EVENT_SETTINGS_CLEAR_HIS = "sch";

	public static final String EVENT_SETTINGS_CLEAR_ZEROM = "scz";

	public static final String EVENT_SETTINGS_CHOOSE_RESOLU = "scr";

	/**
	 * The middle character of this value is the digit zero, not the letter o, so a lookup of "cos"
	 * will not match it.
	 */
	public static final String EVENT_SETTINGS_CHANGE_SPACE = "c0s";

	public static final String EVENT_ZEROM_SIZE_COUNT = "zsc";

	public static final String EVENT_LIST_ITEM_TOPIC_CLICK = "litc";

	public static final String EVENT_LIST_ITEM_MORE_CLICK = "limc";

	public static final String EVENT_TITLEBAR_MEUN_ITEM_CLICK = "tmic";

	public static final String EVENT_TITLEBAR_MENU_CLICK = "tmc";

	public static final String EVENT_HOME_SEARCH_CLICK = "hsc";

	public static final String EVENT_BLUTOOTH_SHARE_CLICK = "bsc";

	public static final String EVNET_TRANSPORT_ACCEPT_CLICK = "tac";

	public static final String EVNET_POLLING_MSG_CLICK = "pmc";

	public static final String EVNET_POLLING_MSG_ACCEPT = "pma";

	public static final String EVENT_ACCEPT_FAST_TRANSPORT = "aft";

	public static final String EVENT_START_FAST_TRANSPORT = "sft";

	public static final String EVENT_TRANSPORT_SEND_OK = "tso";

	public static final String EVENT_TRANSPORT_SEND_CLICK = "tsc";

	public static final String EVENT_TRANSPORT_ACCEPT_OK = "tao";

	public static final String EVENT_LIST_DISPLAY_CIDS = "ldc";

	public static final String EVENT_LIST_DISPLAY_CIDS_CLICK = "ldcc";

	public static final String EVENT_LIST_DISPLAY_CIDS_MORE_CLICK = "ldcmc";

	public static final String EVENT_LIST_DISPLAY_WIDS_CLICK = "ldwc";

	public static final String EVENT_LIST_DISPLAY_WIDS = "ldw";

	public static final String EVENT_TRANSPORT_CHOOSE_CLICK = "tcc";
	/**
	 * 意见反馈提交
	 */
	public static final String EVENT_FEEDBACK_SEND_CLICK = "fsc";
	/**
	 * 意见反馈记录切换
	 */
	public static final String EVENT_FEEDBACK_TAB_SWITCH = "fts";
	/**
	 * 意见反馈入口
	 */
	public static final String EVENT_FEEDBACK_ENTRY_CLICK = "fec";
}
