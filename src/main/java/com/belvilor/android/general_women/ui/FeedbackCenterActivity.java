/*
 * Hosts the feedback center: two pager tabs, one for the user's own feedback sessions and one for
 * common questions, plus a header that opens FeedbackActivity. Fragments and tab titles are built
 * in initData before initView wires them to the pager, the tab indicator and the underline, and
 * registListener then attaches listeners and a polling broadcast receiver. The first fragment is
 * asked to resync its sessions when a sent feedback returns RESULT_OK and when a polling broadcast
 * for this app's package arrives. When the screen was opened from a polling push message and it is
 * the only activity left, finishing also starts LaunchActivity.
 */
package com.belvilor.android.general_women.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.WaquApplication;
import com.belvilor.android.general_women.config.Constants;
import com.belvilor.android.general_women.ui.fragments.BaseFragment;
import com.belvilor.android.general_women.ui.fragments.FeedbackCommonFragment;
import com.belvilor.android.general_women.ui.fragments.FeedbackMyPointFragment;
import com.belvilor.android.general_women.ui.widget.pageindicator.TabPageIndicator;
import com.belvilor.android.general_women.ui.widget.pageindicator.TitleProvider;
import com.belvilor.android.general_women.ui.widget.pageindicator.UnderlineIndicator;

/**
 * 意见反馈中心页面
 */
public class FeedbackCenterActivity extends BaseActivity implements View.OnClickListener{

    private TabPageIndicator mPageIndicator;
    private ViewPager mViewPager;
    private UnderlineIndicator mUnderLineIndicator;
    private TabPageIndicatorAdapter mIndicatorAdapter;
    private View mFeedbackTopView;

    /**
     * Index 0 is the my-feedback fragment, which the result handler and receiver cast to
     * FeedbackMyPointFragment. Index 1 is the common-questions fragment.
     */
    private BaseFragment[] mFragments;
    /**
     * Titles are read from a string array and indexed by tab position, so the array needs at least
     * as many entries as mFragments.
     */
    private String[] mIndicatorTitles;
    /**
     * Id of the push message that opened this screen, or 0 when the screen was opened any other
     * way. Both analytics and finish read it.
     */
    private int mPollMsgId;
    private BroadcastReceiver mFeedbackPollingBr;

    public static void invoke(Context context) {
        Intent intent = new Intent(context, FeedbackCenterActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.layer_feedback_center);
        super.onCreate(savedInstanceState);
        analytics();
        initData();
        initView();
        registListener();
    }

    private void analytics(){
        mPollMsgId = getIntent().getIntExtra("poll_push_message",0);
        if(mPollMsgId > 0){
            Analytics.getInstance().event("pmc");
        }
    }

    public void initData() {
        // Must run before initView, because the pager adapter reads mFragments and
        // mIndicatorTitles as soon as it is attached.
        mFragments = new BaseFragment[2];
        mFragments[0] = FeedbackMyPointFragment.getInstance();
        mFragments[1] = FeedbackCommonFragment.getInstance();

        mIndicatorTitles = getResources().getStringArray(R.array.feedback_title);
    }

    private void initView() {
        mTitleBar.setNaviViewHide();
        mTitleBar.mTitleContent.setText(R.string.app_feedback);

        mFeedbackTopView = findViewById(R.id.view_feedback);

        mViewPager = (ViewPager) findViewById(R.id.v_view_pager);
        mPageIndicator = (TabPageIndicator) findViewById(R.id.v_page_indicator);
        mUnderLineIndicator = (UnderlineIndicator) findViewById(R.id.v_underline_indicator);

        mIndicatorAdapter = new TabPageIndicatorAdapter(getSupportFragmentManager());

        mViewPager.setAdapter(mIndicatorAdapter);

        mUnderLineIndicator.setViewPager(mViewPager);

        mPageIndicator.setTabViewBackgroundRes(R.color.color_24);
        mPageIndicator.setViewPager(mViewPager);
        mPageIndicator.setCurrentItem(0);
        mPageIndicator.setUnderline(mUnderLineIndicator);
    }

    private void registListener() {
        mFeedbackTopView.setOnClickListener(this);
        // The page-change listener is set on the indicator rather than the pager, since the
        // indicator is already bound to the pager.
        mPageIndicator.setOnPageChangeListener(new TabPageChangeListener());
        mFeedbackPollingBr = new FeedbackPollingReceiver();
        IntentFilter feedbackPollingFilter = new IntentFilter("action_fb_center_polling");
        // Registered here and unregistered in onDestroy. The null check there covers a destroy
        // that happens before registration.
        registerReceiver(mFeedbackPollingBr, feedbackPollingFilter);
    }

    @Override
    public void onClick(View v) {
        if (v == mFeedbackTopView) {
            FeedbackActivity.invoke(this, "pfbc");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a send started by the single-argument FeedbackActivity.invoke sets this request
        // code, and only a send that succeeded sets RESULT_OK.
        if(requestCode == Constants.REQUEST_FLAG_FEEDBACK_CENTER && resultCode == RESULT_OK){
            ((FeedbackMyPointFragment)mFragments[0]).syncSessionList();
        }
    }

    @Override
    public void finish() {
        // When a push opened this screen and the application's stackSize() reports 1,
        // LaunchActivity is started with the message id under extra_polling_msg, so closing does
        // not leave the app with no activity.
        if (mPollMsgId > 0 && WaquApplication.getInstance().stackSize() == 1) {
            Intent intent = new Intent(this, LaunchActivity.class);
            intent.putExtra("extra_polling_msg", mPollMsgId);
            startActivity(intent);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if(mFeedbackPollingBr != null){
            unregisterReceiver(mFeedbackPollingBr);
        }
        super.onDestroy();
    }

    public class TabPageIndicatorAdapter extends FragmentPagerAdapter implements TitleProvider {

        public TabPageIndicatorAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Reports 0 tabs while mFragments is still null.
            return mFragments == null ? 0 : mFragments.length;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments[position];
        }

        @Override
        public String getTitle(int position) {
            return mIndicatorTitles[position];
        }

    }

    private class TabPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int pos) {
            // With two tabs the previous page is taken to be the other one: selecting 1 logs
            // from:0 to:1, and selecting 0 logs from:1 to:0.
            Analytics.getInstance().event("fts",
                    "from:" + (pos == 0 ? 1 : 0), "to:" + pos);
        }

    }
    private class FeedbackPollingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter only admits this action, so a broadcast whose package extra is missing or
            // names another package is always dropped before the resync.
            if("action_fb_center_polling".equals(intent.getAction())){
                String packageName = intent.getStringExtra("package");
                if (!context.getPackageName().equals(packageName)) return;
            }
            ((FeedbackMyPointFragment)mFragments[0]).syncSessionList();
        }
    }
}
