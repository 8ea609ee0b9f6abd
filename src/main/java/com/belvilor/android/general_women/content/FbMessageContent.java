/*
 * Gson holder for one page of feedback messages: the page position, the total pages, an int
 * hasMore flag and the FbMessage items.
 */
package com.belvilor.android.general_women.content;

import com.google.gson.annotations.Expose;
import com.belvilor.android.general_women.feedback.FbMessage;

import java.util.ArrayList;

/**
 * 客户端消息列表
 * */
public class FbMessageContent {
	@Expose
	public int currentPage;
	@Expose
	public int totalPage;
	@Expose
	public int hasMore;
	@Expose
	public ArrayList<FbMessage> datas;
}
