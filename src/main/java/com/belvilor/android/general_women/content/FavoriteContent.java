/*
 * Gson response holder whose exposed datas list carries the favorite FavVideo entries.
 */
package com.belvilor.android.general_women.content;

import com.google.gson.annotations.Expose;
import com.belvilor.android.framework.store.model.FavVideo;

import java.util.ArrayList;

public class FavoriteContent{
	@Expose
	public ArrayList<FavVideo> datas;
}
