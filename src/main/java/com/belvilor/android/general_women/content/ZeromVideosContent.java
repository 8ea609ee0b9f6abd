/*
 * Gson holder for a list of ZeromVideo items together with a last_post string from the response.
 */
package com.belvilor.android.general_women.content;

import com.google.gson.annotations.Expose;
import com.belvilor.android.framework.store.model.ZeromVideo;

import java.util.ArrayList;

public class ZeromVideosContent {
	@Expose
	public ArrayList<ZeromVideo> datas;
	@Expose
	public String last_post;
}
