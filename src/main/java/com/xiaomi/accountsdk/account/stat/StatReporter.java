/*
 * Abstract sink for request statistics keyed by URL: durations, named events and exceptions.
 * getInstance returns a shared reporter that is set once, to a private subclass whose methods do
 * nothing, and nothing in this class reassigns it.
 */
package com.xiaomi.accountsdk.account.stat;

public abstract class StatReporter {
	private static StatReporter instance = new NoOpStatReporter();

	private static class NoOpStatReporter extends StatReporter {
		@Override
		public void recordDuration(String url, long duration) {
		}

		@Override
		public void recordEvent(String url, String event) {
		}

		@Override
		public void recordException(String url, Exception e) {
		}
	}

	public static StatReporter getInstance() {
		return instance;
	}

	public abstract void recordDuration(String url, long duration);

	public abstract void recordEvent(String url, String event);

	public abstract void recordException(String url, Exception e);

}
