/*
 * Gson holder pairing a page of Message items with the currentPage, totalPage and int hasMore
 * values of the response.
 */
package com.belvilor.android.general_women.content;

import com.google.gson.annotations.Expose;
import com.belvilor.android.framework.store.model.Message;

import java.util.ArrayList;

/**
 * 全局通知消息列表
 * */
public class MessageContent {
	@Expose
	public int currentPage;
	@Expose
	public int totalPage;
	@Expose
	public int hasMore;
	@Expose
	public ArrayList<Message> datas;
}
