/*
 * Polls a feedback server for new messages and shows them as system notifications. doPolling runs
 * an AsyncTask; its background step sends a GET with device and app parameters and returns the
 * response body, or null when the status is not 200 or the request throws. On the main thread the
 * body is parsed into a MessageContent, and each message whose id is not yet stored is saved and
 * may produce a notification. Every exception is logged and the poll just ends, with nothing
 * shown.
 */
package com.belvilor.android.general_women.polling;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.polling.IPolling;
import com.belvilor.android.framework.store.dao.MessageDao;
import com.belvilor.android.framework.store.model.Message;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.StringUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.config.ParamBuilder;
import com.belvilor.android.general_women.config.WaquAPI;
import com.belvilor.android.general_women.content.MessageContent;
import com.belvilor.android.general_women.ui.CommonWebviewActivity;
import com.belvilor.android.general_women.ui.FeedbackCenterActivity;

import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class MessagePolling implements IPolling {

    private String requestServer() throws Exception {
        ParamBuilder pb = new ParamBuilder();
        List<Message> messages = MessageDao.getInstance().getAll();
        // The createTime of the last message returned by getAll is sent as the timestamp; with no
        // stored messages it is 0.
        long timestamp = CommonUtil.isEmpty(messages) ? 0 : messages.get(messages.size() - 1).createTime;
        pb.append("platform", "and");
        pb.append("appName", Config.CLIENT_TAG);
        pb.append("channelId", Config.PARTNER_ID);
        pb.append("sid", DeviceUtil.getMacAddress());
        pb.append("timestamp", timestamp);
        pb.append("version", Application.getInstance().getVersionName());

        String requestUrl = WaquAPI.parseGetUrl(pb.getParamList(), "http://feedback.vendor.example/lm.json");
        HttpGet request = new HttpGet(requestUrl);
        // Gzip is requested, so the response is only unzipped when the server marks it with a
        // Content-Encoding of gzip.
        request.addHeader("Accept-Encoding", "gzip");
        HttpResponse response = ServiceManager.getNetworkService().getHttpClient().execute(request);
        int statusCode = response.getStatusLine().getStatusCode();
        String respJson = null;

        // Any status other than 200 leaves respJson null, and that null goes on to onPostExecute.
        if (statusCode == HttpStatus.SC_OK) {
            HttpEntity entity = response.getEntity();
            Header gzip = response.getFirstHeader("Content-Encoding");
            if (gzip != null && "gzip".equalsIgnoreCase(gzip.getValue())) {
                InputStream is = new GZIPInputStream(entity.getContent());
                respJson = StringUtil.getFromStream(is);
            } else {
                respJson = EntityUtils.toString(entity);
            }
        }
        return respJson;
    }

    @Override
    public void doPolling() {
        new PollingTask().execute();
    }

    private void sendToNotification(List<Message> results) {
        int userMsgCount = 0;
        for (int i = 0; i < results.size(); i++) {
            // A message is treated as new only if no stored row has its id, so repeated polls do
            // not save or show it again.
            if (MessageDao.getInstance().getForEq(Message.class, "id", results.get(i).id) == null) {
                Message message = results.get(i);
                MessageDao.getInstance().save(message);
                // Type 1 messages are only counted, types 2 and 3 each get their own notification,
                // and any other type is saved without one.
                if (message.type == 1) {
                    userMsgCount++;
                } else if (message.type == 2 || message.type == 3) {
                    // The long id is cast to int to serve as both notification id and
                    // PendingIntent request code.
                    showNotification((int) message.id, Application.getInstance().getString(R.string.app_name) + "的新消息", results.get(i));
                }
            }
        }
        // For example, new messages of types 1, 1 and 2 (id 57) give one notification with code 57
        // for the type 2 message and one summary with code 0 for the two type 1 messages.
        if (userMsgCount > 0) {
            showNotification(0, Application.getInstance().getString(R.string.app_name) + "有新消息", null);
        }
    }

    @SuppressWarnings("deprecation")
    private void showNotification(int code, String tickertext, Message message) {
        Notification n = new Notification(R.drawable.app_icon, tickertext, System.currentTimeMillis());
        n.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
        n.flags = Notification.FLAG_AUTO_CANCEL;
        Intent notificationIntent = new Intent();
        // Types 2 and 3 open CommonWebviewActivity with the message attached; the summary, which
        // has no message, opens FeedbackCenterActivity.
        if (message != null && (message.type == 2 || message.type == 3)) {
            notificationIntent.putExtra("extra_message", message);
            notificationIntent.putExtra("poll_push_message", message.id);
            notificationIntent.setClass(Application.getInstance(), CommonWebviewActivity.class);
        } else {
            notificationIntent.setClass(Application.getInstance(), FeedbackCenterActivity.class);
        }
        // FLAG_UPDATE_CURRENT makes a later intent with the same request code replace the extras
        // of the pending one.
        PendingIntent contentIntent = PendingIntent.getActivity(Application.getInstance(), code, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // With a message, its title and content are shown; for the summary, the ticker text is the
        // title and "点击查看" is the body.
        n.setLatestEventInfo(Application.getInstance(), message != null ? message.title : tickertext, message == null ? "点击查看" : message.content, contentIntent);
        NotificationManager nm = (NotificationManager) Application.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // one notification and one PendingIntent per message id (the summary uses 0)
        nm.notify(code, n);
    }

    private class PollingTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String respJson = null;
            try {
                respJson = requestServer();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return respJson;
        }

        @Override
        protected void onPostExecute(String result) {
            MessageContent dc;
            try {
                // A null or unparsable body, or a null datas list, either throws and is logged
                // here or skips sendToNotification, so nothing is saved or shown.
                dc = JsonUtil.fromJson(result, MessageContent.class);
                if (!CommonUtil.isEmpty(dc.datas)) {
                    sendToNotification(dc.datas);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

    }
}
