/*
 * Turns millisecond timestamps into short Chinese relative-time and time-left labels. Its unit
 * constants treat a month as 30 days and a year as 12 such months, 360 days.
 */
package com.belvilor.android.general_women.components;

import android.text.TextUtils;

public class DateHelper {

	public static final long SECOND = 1000;

	public static final long MINUTE = 60 * SECOND;

	public static final long HOUR = 60 * MINUTE;

	public static final long DAY = 24 * HOUR;
	
	public static final long WEEK = 7 * DAY;

	public static final long MOTH = 30 * DAY;

	public static final long YEAR = 12 * MOTH;
	
	// 字符串时间换算修改
	public static String transTimeToString(String createTime) {
		if(TextUtils.isEmpty(createTime) || "0".equals(createTime)){
			return "1年前";
		}
		long distance = System.currentTimeMillis() - Long.parseLong(createTime);
		if (distance < 0) {
			return "刚刚";
		}
		if (distance / YEAR > 0) {
			return distance / YEAR + "年前";
		}
		if (distance / MOTH > 0) {
			return distance / MOTH + "月前";
		}
		if (distance / WEEK > 0) {
			return distance / WEEK + "星期前";
		}
		if (distance / DAY > 0) {
			return distance / DAY + "天前";
		}
		if (distance / HOUR > 0) {
			return distance / HOUR + "小时前";
		}
		if (distance / MINUTE > 0) {
			return distance / MINUTE + "分钟前";
		}
		return "刚刚";
	}

	// 距离自动删除的剩余时间
	public static String leavingTime(long createTime, long lastTime) {
		String dateRt = "自动删除";
		// The deadline is createTime plus lastTime. Whole days get one added, so 36 hours left
		// shows 2 days, while hours and minutes round down. Under a minute left, or past the
		// deadline, keeps the default label.
		long daltTime = lastTime + createTime - System.currentTimeMillis() ;
		if (daltTime/DAY > 0) {
			dateRt = daltTime/DAY +1 + "天后删除";
		} else if (daltTime/HOUR > 0) {
			dateRt = daltTime/HOUR +"小时后删除";
		} else if (daltTime/MINUTE > 0) {
			dateRt = daltTime/MINUTE +"分钟后删除";
		}
		return dateRt;
	}
}
