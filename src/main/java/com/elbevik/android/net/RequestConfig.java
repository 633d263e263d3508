/*
 * Holds the settings and outcome of one request: target url, parameters, handler and sync mode,
 * plus cancelled, finished and failed flags. Each flag starts false, and no method here clears it
 * once set.
 */
package com.elbevik.android.net;

public final class RequestConfig {
	/**
	 * Retries and timeout keep these defaults, since this class has no setters for them.
	 */
	private int retries = 3;
	private int timeout = 3000;

	private ResponseListener handler;

	private RequestParams params = new RequestParams();
	private boolean sync = false;
	private boolean cancelled = false;
	private boolean finished = false;
	private boolean failed = false;

	private String url;

	public final String getUrl() {
		return this.url;
	}

	public final void setParams(RequestParams params) {
		this.params = params;
	}

	public final void setHandler(ResponseListener handler) {
		this.handler = handler;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final void setSync(boolean sync) {
		this.sync = sync;
	}

	public final RequestParams getParams() {
		return params;
	}

	public final boolean isSync() {
		return sync;
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	public final boolean isFinished() {
		return finished;
	}

	public final boolean isFailed() {
		return failed;
	}

	public final int getRetries() {
		return retries;
	}

	public final int getTimeout() {
		return timeout;
	}

	public final ResponseListener getHandler() {
		return handler;
	}

	// The flag is always set; the argument is ignored.
	public final void cancel(boolean cancelled) {
		this.cancelled = true;
	}

	/**
	 * Like cancel, this sets the flag to true whatever value is passed.
	 */
	public final void markFinished(boolean finished) {
		this.finished = true;
	}

	public final void markFailed(boolean failed) {
		this.failed = true;
	}
}
