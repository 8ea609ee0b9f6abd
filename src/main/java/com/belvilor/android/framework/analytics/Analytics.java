package com.belvilor.android.framework.analytics;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.net.HttpRequester;
import com.belvilor.android.framework.store.dao.EventDao;
import com.belvilor.android.framework.store.model.Event;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.LogUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Usage events, kept in table "events" until an upload succeeds. The upload is a form POST to
 * UPLOAD_URL with the client-info fields (mac, appName, appVersion, model, os) and "events" = the
 * events' info lines joined by "|"; HTTP 200 means they arrived and are deleted.
 */
public class Analytics {

	private static final String UPLOAD_URL = "http://stat.vendor.example/m/up_ev";

	private static final Analytics instance = new Analytics();

	private final ExecutorService uploader = Executors.newSingleThreadExecutor();

	private volatile AbstractClientInfo clientInfo;

	public static Analytics getInstance() {
		return instance;
	}

	/**
	 * Stores an event; args are "key:value" strings.
	 */
	public void event(String type, String... args) {
		try {
			EventDao.getInstance().save(new Event(type, args));
		} catch (RuntimeException e) {
			LogUtil.e(e);
		}
	}

	public AbstractClientInfo getClientInfo() {
		return clientInfo;
	}

	public void setClientInfo(AbstractClientInfo clientInfo) {
		this.clientInfo = clientInfo;
	}

	/**
	 * Uploads the stored events in the background and deletes those sent once the server answers
	 * 200; events stored meanwhile wait for the next flush.
	 */
	public void flush() {
		final AbstractClientInfo info = clientInfo;
		if (info == null) {
			return;
		}
		uploader.execute(new Runnable() {
			public void run() {
				upload(info);
			}
		});
	}

	private void upload(AbstractClientInfo info) {
		List<Event> events = EventDao.getInstance().getAll(Event.class);
		if (CommonUtil.isEmpty(events)) {
			return;
		}
		StringBuilder lines = new StringBuilder();
		for (Event e : events) {
			if (lines.length() > 0) {
				lines.append('|');
			}
			lines.append(e.getInfo());
		}
		Map<String, String> params = info.toParams();
		params.put("events", lines.toString());
		HttpRequester req = new HttpRequester();
		req.setParams(params);
		if (ServiceManager.getNetworkService().postSync(UPLOAD_URL, req) == 200) {
			EventDao.getInstance().delete(events);
		}
	}
}
