/*
 * Times one request and reports it to StatReporter under a URL built from the path, the method and
 * the hashed device id. Call start before the request, then call finish with the failure (or
 * null), then reportDuration. finish records a non-null exception. reportDuration records the
 * elapsed time only while finish has not been called.
 */
package com.xiaomi.accountsdk.account.stat;

import android.os.SystemClock;

import com.xiaomi.device.id.DeviceIdProvider;

public class RequestTimer {

	private final String url;

	private long startTime = -1;
	private boolean finished = false;

	/**
	 * A null path throws IllegalArgumentException; a null method is formatted as "null".
	 */
	public RequestTimer(String path, String method) {
		if (path == null) {
			throw new IllegalArgumentException("url can't be null");
		}
		this.url = String.format("http://dummyurl/%s/_ver=%s&hdid=%s", path, method, new DeviceIdProvider().getHashedDeviceId());
	}

	public void start() {
		startTime = SystemClock.elapsedRealtime();
	}

	public void finish(Exception e) {
		finished = true;
		StatReporter stat = StatReporter.getInstance();
		if (e != null && stat != null) {
			stat.recordException(url, e);
		}
	}

	/**
	 * Elapsed time is counted from start. For example, 5000 ms at start and 5200 at this call
	 * records 200. If start was never called, startTime stays -1, so the value is the uptime plus
	 * one.
	 */
	public void reportDuration() {
		if (finished) {
			return;
		}
		StatReporter stat = StatReporter.getInstance();
		if (stat != null) {
			stat.recordDuration(url, SystemClock.elapsedRealtime() - startTime);
		}
	}
}
