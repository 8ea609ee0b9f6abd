/*
 * Application subclass that keeps a global singleton, a stack of open activities, a crash hook and
 * a handler for feedback polling. onCreate sets the singleton, creates the stack and registers the
 * database upgrade listener, then installs crashHandler after saving the previous default handler.
 * pushActivity and popActivity maintain the stack, and exit finishes what is left on it before
 * killing the process.
 */
package com.belvilor.android.general_women;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.belvilor.android.framework.Application;
import com.belvilor.android.general_women.feedback.FeedbackPolling;

import java.util.EmptyStackException;
import java.util.Stack;

public class WaquApplication extends Application {

    /**
     * Message code the handler acts on; other codes reach handleMessage and are ignored.
     */
    public static final int WHAT_FEEDBACK_POLLING = 10001;
    private static WaquApplication singleton;
    private Stack<Activity> mActivityStack;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {

        // The previous default handler logs and reports the crash before the app exits.
        public void uncaughtException(Thread thread, Throwable ex) {
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex);
            }
            // Runs only after the default handler returns, finishing the stacked activities and
            // killing the process.
            exit();
        }

    };

    public Handler mHandler = new Handler() {
        // Polls left in the current run: the message that starts a run plus 59 reschedules gives
        // 60 polls, then the count resets to 60. The count is shared, so a second run started
        // mid-way continues the first one's count.
        int minuteCount = 60;

        // After a feedback is sent: polls for replies each minute for an hour (FeedbackPolling
        // removes the pending message once a reply arrives).
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_FEEDBACK_POLLING) {
                new FeedbackPolling().doPolling();
                if (--minuteCount > 0) {
                    sendEmptyMessageDelayed(WHAT_FEEDBACK_POLLING, 60 * 1000);
                } else {
                    minuteCount = 60;
                }
            }
        }

    };

    public static WaquApplication getInstance() {
        return singleton;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        singleton = this;
        mActivityStack = new Stack<Activity>();
        UpdateUtil.updateBefore();

        // Must be read before the next line replaces it, or crashHandler would forward to itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    public int stackSize() {
        return mActivityStack.size();
    }

    public Activity pushActivity(Activity activity) {
        return mActivityStack.push(activity);
    }

    public boolean popActivity(Activity activity) {
        // Removes the activity wherever it sits in the stack, not only from the top, and returns
        // false when it is not there.
        return mActivityStack.remove(activity);
    }

    /**
     * Returns null instead of throwing when the stack is empty.
     */
    public Activity getTopActivity() {
        Activity activity = null;
        try {
            activity = mActivityStack.peek();
        } catch (EmptyStackException e) {
        }
        return activity;
    }

    public void exit() {
        // Null entries are skipped; the process is killed even if the stack is empty.
        for (Activity activity : mActivityStack) {
            if (activity != null) {
                activity.finish();
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
