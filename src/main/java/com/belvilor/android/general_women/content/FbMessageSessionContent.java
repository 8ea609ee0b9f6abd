/*
 * Gson holder for one page of feedback sessions, carrying currentPage, totalPage and an int
 * hasMore next to the FbMessageSession items.
 */
package com.belvilor.android.general_women.content;

import com.google.gson.annotations.Expose;
import com.belvilor.android.general_women.feedback.FbMessageSession;

import java.util.ArrayList;

/**
 * 客户端消息列表会话
 * */
public class FbMessageSessionContent {
	@Expose
	public int currentPage;
	@Expose
	public int totalPage;
	@Expose
	public int hasMore;
	@Expose
	public ArrayList<FbMessageSession> datas;
}
