/*
 * Keeps one SearchHistory row per keyword and counts how often that keyword is saved. Lists come
 * back sorted by SearchHistory's own compareTo.
 */
package com.belvilor.android.framework.store.dao;

import com.belvilor.android.framework.store.model.SearchHistory;

import java.util.Collections;
import java.util.List;

public class SearchHistoryDao extends AbstractDao<SearchHistory>{

	public static SearchHistoryDao getInstance() {
		return SearchHistoryDaoHolder.instance;
	}
	
	private SearchHistoryDao(){
		super(SearchHistory.class);
	}
	
	private static class SearchHistoryDaoHolder {
		private static SearchHistoryDao instance = new SearchHistoryDao();
	}
	
	public SearchHistory getByKeyword(String keyword){
		return getForEq(SearchHistory.class, "keyword", keyword);
	}
	
	/**
	 * The first save creates the row with frequency 0, and the increment makes it 1. Each later
	 * save raises the count by one (1 to 2, and so on) and sets updateTime to the current
	 * millisecond.
	 */
	public void save(String keyword){
		SearchHistory his = getByKeyword(keyword);
		if(his == null){
			his = new SearchHistory();
			his.frequency = new Integer(0);
		}
		his.keyword = keyword;
		his.updateTime = System.currentTimeMillis();
		his.frequency =his.frequency+1;
		saveOrUpdate(his);
	}
	
	/**
	 * Deleting a keyword that has no row does nothing.
	 */
	public void delete(String keyword){
		SearchHistory his = getByKeyword(keyword);
		if(his != null){
			delete(his);
		}
	}
	
	public List<SearchHistory> getAll(){
		List<SearchHistory> all = getAll(SearchHistory.class);
		Collections.sort(all);
		return all;
	}
	
	public List<SearchHistory> like(String keyword){
		List<SearchHistory> all = getForLike(SearchHistory.class, "keyword", keyword);
		Collections.sort(all);
		return all;
	}
	
}
