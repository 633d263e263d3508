/*
 * Wraps a pooled HTTP client. Every API call builds a URL from the base, the path and the auth
 * query, then runs either inline or on a single worker thread. request builds a RequestConfig and
 * a RequestTask. RequestTask builds a GET or POST, executes it with the credentials captured when
 * it was made, and hands the ApiResponse to an ApiRequestCallback. The session is loaded from
 * preferences at construction and replaced by processResponse when an answer carries a new one.
 */
package com.elbevik.android.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.R;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.auth.AuthScope;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the Elbevik web API at the api_base_url setting. Each call throws code 10000 when the
 * network is unavailable; otherwise its request runs on the client's worker thread, one after
 * another, and the answer reaches the caller's listener on the main thread through
 * ApiRequestCallback. Every request carries the API key and, once sign-in has answered, the
 * session, which is kept in the "user" preferences.
 */
public final class ApiClient {
	/**
	 * Sent as the api_key query parameter on every request.
	 */
	private final String apiKey;
	/**
	 * Paths are appended with no separator, so this value has to end with one.
	 */
	private final String baseUrl;
	private final SharedPreferences preferences;
	private final CloseableHttpClient client;
	/**
	 * A single thread, so async requests run one at a time in the order they were submitted.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Posts results to the main thread for async requests.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Null when the preferences hold no session and no sign-in has answered yet. While it is null,
	 * the session_id parameter is left out.
	 */
	private String sessionId;
	private long sessionTimestamp;
	private boolean busy = false;

	/**
	 * The member's login and password, sent as basic auth through CredentialsInterceptor. A
	 * sign-in sets them once it succeeds.
	 */
	String login;
	String password;

	/**
	 * Reads the stored session, so requests made right after launch reuse it.
	 */
	public ApiClient(Context context, String apiKey) {
		this.apiKey = apiKey;
		this.baseUrl = context.getString(R.string.api_base_url);
		this.preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		this.sessionId = preferences.getString("session_id", null);
		this.sessionTimestamp = preferences.getLong("session_timestamp", 0L);
		// Plain http only: the android-all of the Robolectric host holds older copies of httpclient's
		// ssl classes, which its default https socket factory cannot load.
		Registry<ConnectionSocketFactory> sockets = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
		// The interceptor is added at the head of the request interceptors, so it sees each
		// request before any others.
		this.client = HttpClientBuilder.create()
				.setConnectionManager(new PoolingHttpClientConnectionManager(sockets))
				.addInterceptorFirst(new CredentialsInterceptor(this)).build();
	}

	public final void setCredentials(String login, String password) {
		this.login = login;
		this.password = password;
	}

	public final String getSessionId() {
		return sessionId;
	}

	/**
	 * Changes memory only. processResponse is what writes the preferences.
	 */
	public final void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public final void setSessionTimestamp(long timestamp) {
		this.sessionTimestamp = timestamp;
	}

	final void setBusy(boolean busy) {
		this.busy = busy;
	}

	/**
	 * Throws for an error state. A sign-in answer holds the new session, which is kept for the
	 * requests that follow, in memory and in the preferences.
	 */
	final void processResponse(ApiResponse response) throws ApiException {
		// Any nonzero state becomes an ApiException with that state. Examples are an HTTP error
		// status, or -2 for a failed connection.
		if (response.getState() != 0)
			throw new ApiException("Request failed", response.getState());
		String body = response.getBody();
		// A body that does not start with a brace, such as the plain media id answer, passes
		// without parsing.
		if (body == null || !body.startsWith("{"))
			return;
		try {
			JSONObject json = JSONObjectInstrumentation.init(body);
			if (json.has("session_id")) {
				setSessionId(json.getString("session_id"));
				// getLong throws when session_timestamp is missing, which becomes the -1 error
				// below. In that case the id set just before stays in memory but is not stored.
				setSessionTimestamp(json.getLong("session_timestamp"));
				// commit writes synchronously, so the session is stored before the method returns.
				preferences.edit().putString("session_id", sessionId)
						.putLong("session_timestamp", sessionTimestamp).commit();
			}
		} catch (JSONException e) {
			throw new ApiException("Unable to parse response", -1);
		}
	}

	public final void createUser(SignupParams params, boolean async,
			ResponseListener listener) throws ApiException {
		// toParams always returns a non-null RequestParams, so this is a POST even for an empty
		// map.
		request("member/signup", toParams(params), async, listener);
	}

	// The login and password become the client's credentials once the sign-in succeeds.
	public final void loginUser(String login, String password, boolean async,
			ResponseListener listener) throws ApiException {
		RequestParams params = new RequestParams();
		params.add(new BasicNameValuePair("login", login));
		params.add(new BasicNameValuePair("password", password));
		// The given login and password are passed on directly instead of the fields, which may
		// still be unset.
		request("member/signin", params, async, listener, login, password);
	}

	/**
	 * Ends the session on the server without waiting for the answer, and drops the credentials;
	 * offline, nothing is sent.
	 */
	public final void logout() {
		try {
			// The null credentials are what ApiRequestCallback receives for keeping. The request
			// itself still carries the current credentials, because RequestTask reads the fields
			// when it is built.
			request("member/signout", new RequestParams(), true, null, null, null);
		} catch (ApiException e) {
		}
		// Runs even offline, right after the signout was queued. A queued task has already
		// captured the old credentials.
		setCredentials(null, null);
	}

	/**
	 * The time of sending is kept as last_send_password, which MemberSession reads to send at most
	 * one reminder every five minutes.
	 */
	public final void sendPassword(String email, String disp, boolean async,
			ResponseListener listener) throws ApiException {
		RequestParams params = new RequestParams();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("disp", disp));
		request("member/password", params, async, listener);
		// Skipped when request throws, so an offline attempt is not recorded.
		preferences.edit().putLong("last_send_password",
				Calendar.getInstance().getTimeInMillis()).commit();
	}

	public final void getUserData(boolean async, ResponseListener listener)
			throws ApiException {
		request("member", null, async, listener);
	}

	public final void getUserStats(boolean async, ResponseListener listener)
			throws ApiException {
		request("member/stats", null, async, listener);
	}

	public final void editProfile(StringMap profile, ResponseListener listener)
			throws ApiException {
		// Always async, unlike the other calls.
		request("member/profile", toParams(profile), true, listener);
	}

	public final void getReleases(boolean async, ResponseListener listener)
			throws ApiException {
		request("member/releases", null, async, listener);
	}

	// The answer is a JSON object holding the new release_id.
	public final void uploadRelease(String name, File file, boolean async,
			ResponseListener listener) throws ApiException {
		RequestParams params = new RequestParams();
		params.add(new BasicNameValuePair("release_name", name));
		params.setBody(new ProgressFileBody(file, "image/jpeg"));
		request("member/releases", params, async, listener);
	}

	// The answer's raw body is the release's image.
	public final void downloadRelease(long releaseId, boolean async,
			ResponseListener listener) throws ApiException {
		request("member/releases/" + releaseId + "/image", null, async, listener);
	}

	/**
	 * Sends the file as the "file" part; the listener gets the bytes written so far, and then the
	 * answer, whose body is the new media id.
	 */
	public final void upload(File file, boolean async, ProgressListener listener)
			throws ApiException {
		RequestParams params = new RequestParams();
		params.setBody(new ProgressFileBody(file, "image/jpeg"));
		request("media", params, async, listener);
	}

	public final void updateMedia(IndexationData data, boolean async,
			ResponseListener listener) throws ApiException {
		request("media/info", data.toParams(), async, listener);
	}

	/**
	 * A page of the member's media, newest first: at most count of them older than beforeId, or
	 * the newest when beforeId is 0.
	 */
	public final void getMedia(long beforeId, int count, boolean async,
			ResponseListener listener) throws ApiException {
		// The path already holds a query, so request joins the auth parameters with "&" instead of
		// "?".
		request("member/media?before=" + beforeId + "&count=" + count, null, async, listener);
	}

	public final void getMediaData(long mediaId, int thumbnailSize, int languageId,
			boolean async, ResponseListener listener) throws ApiException {
		request("media/" + mediaId + "?thumbnail_size=" + thumbnailSize + "&language_id="
				+ languageId, null, async, listener);
	}

	public final void search(SearchParams params, boolean async, ResponseListener listener)
			throws ApiException {
		request("search", params.toParams(), async, listener);
	}

	/**
	 * Parameters follow the map's iteration order.
	 */
	private static RequestParams toParams(Map<String, String> map) {
		RequestParams params = new RequestParams();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return params;
	}

	private void request(String path, RequestParams params, boolean async,
			ResponseListener listener) throws ApiException {
		// Passes the current fields as the credentials to keep, so an ordinary answer leaves them
		// unchanged.
		request(path, params, async, listener, login, password);
	}

	/**
	 * Without params the request is a GET, else a POST of them, multipart when they hold a file.
	 * login and password are the credentials that the client keeps once the request succeeds. A
	 * request that is not async runs on the calling thread and answers there.
	 */
	private void request(String path, RequestParams params, boolean async,
			ResponseListener listener, String login, String password) throws ApiException {
		// Checked before anything else, so an offline call never touches busy, the executor or the
		// listener.
		if (!ElbevikApp.getInstance().isNetworkAvailable())
			throw new ApiException("Network is unavailable", 10000);
		RequestParams auth = new RequestParams();
		auth.add(new BasicNameValuePair("api_key", apiKey));
		if (sessionId != null)
			auth.add(new BasicNameValuePair("session_id", sessionId));
		RequestConfig config = new RequestConfig();
		// The separator depends on whether the path already has a query. For example, "member"
		// gets "?" before the auth parameters, while the getMedia path gets "&".
		config.setUrl(baseUrl + path + (path.indexOf('?') < 0 ? "?" : "&") + auth);
		config.setParams(params);
		config.setHandler(listener);
		config.setSync(!async);
		// The callback gets this call's login and password, which may differ from the fields that
		// RequestTask captures.
		RequestTask task = new RequestTask(config, new ApiRequestCallback(this, login, password));
		setBusy(true);
		// A sync request runs on the calling thread and blocks it. Async ones queue behind earlier
		// ones on the single worker.
		if (config.isSync())
			task.run();
		else
			executor.execute(task);
	}

	/**
	 * Sends one request and hands the response to the callback, on the main thread unless the
	 * request is synchronous. A file body reports its bytes through ProgressReporter when the
	 * handler listens to progress.
	 */
	final class RequestTask implements Runnable {
		private final RequestConfig config;
		private final ResponseListener callback;
		/**
		 * Holds the credentials as they were when the task was built, so a later setCredentials
		 * call does not change a queued request.
		 */
		private final BasicCredentialsProvider credentials = new BasicCredentialsProvider();

		RequestTask(RequestConfig config, ResponseListener callback) {
			this.config = config;
			this.callback = callback;
			// The credentials of the moment the request is made, for CredentialsInterceptor.
			if (login != null)
				credentials.setCredentials(AuthScope.ANY,
						new UsernamePasswordCredentials(login, password));
		}

		// Called on the worker thread while the file body is written.
		final void publishProgress(final Integer[] values) {
			// The cast holds because buildRequest attaches a ProgressReporter only when the
			// handler is a ProgressListener.
			final ProgressListener listener = (ProgressListener) config.getHandler();
			deliver(new Runnable() {
				@Override
				public void run() {
					// Only the first value is passed on.
					listener.onProgress(values[0]);
				}
			});
		}

		/**
		 * An error answer leaves its code as the state; a failed connection leaves -2.
		 */
		@Override
		public final void run() {
			final ApiResponse response = new ApiResponse();
			// response also serves as the client's response handler and fills itself from the
			// answer.
			response.setHandler(config.getHandler());
			HttpClientContext context = HttpClientContext.create();
			context.setCredentialsProvider(credentials);
			try {
				client.execute(buildRequest(), response, context);
				config.markFinished(true);
			} catch (HttpStatusException e) {
				// The status code becomes the response state, and processResponse later turns it
				// into the ApiException state.
				response.setState(e.getStatusCode());
				config.markFailed(true);
			} catch (IOException e) {
				// Any other I/O failure, including a timeout, gives -2.
				response.setState(-2);
				config.markFailed(true);
			}
			// Both outcomes go through the same delivery, so the listener is told on the same
			// thread either way.
			deliver(new Runnable() {
				@Override
				public void run() {
					if (config.isFailed())
						callback.onFailure(response);
					else
						callback.onSuccess(response);
				}
			});
		}

		private HttpRequestBase buildRequest() throws IOException {
			RequestParams params = config.getParams();
			HttpRequestBase request;
			// A null params means GET. An empty RequestParams still makes a POST, as with signout.
			if (params == null) {
				request = new HttpGet(config.getUrl());
			} else {
				HttpPost post = new HttpPost(config.getUrl());
				if (params.getBody() == null) {
					// Only form fields, encoded as UTF-8.
					post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				} else {
					if (config.getHandler() instanceof ProgressListener)
						params.getBody().setListener(new ProgressReporter(this));
					// The progress listener is attached before the entity is built, so progress is
					// reported from the start of the write.
					post.setEntity(params.buildEntity());
				}
				request = post;
			}
			// The same timeout from RequestConfig applies to connecting and to each socket read.
			request.setConfig(org.apache.http.client.config.RequestConfig.custom()
					.setConnectTimeout(config.getTimeout())
					.setSocketTimeout(config.getTimeout()).build());
			return request;
		}

		private void deliver(Runnable result) {
			// A sync request delivers at once on the caller's thread, so the listener has run
			// before request returns.
			if (config.isSync())
				result.run();
			else
				handler.post(result);
		}
	}
}
