/*
 * Base fragment giving subclasses empty resume, pause, refresh and destroy hooks to override,
 * serializable with a fixed serialVersionUID.
 */
package com.belvilor.android.general_women.ui.fragments;

import android.support.v4.app.Fragment;

import java.io.Serializable;

public abstract class BaseFragment extends Fragment implements Serializable{
	
	private static final long serialVersionUID = -1227939717518142102L;

	/** 当fragment从后台更新到前台执行此方法 */
	public void onFragmentResume(){}
	/** 当fragment从前台更新到后台执行此方法 */
	public void onFragmentPause(){}
	
	public void refreshData() {}
	
	public void destroy() {}
}
