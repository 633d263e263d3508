/*
 * Keeps the signed-in member's state in memory, in the "member" file and in the device account.
 * The constructor restores a stored account: it logs in again when the ApiClient has no session
 * id, or else reads the file. login goes through LoginCallback to handleLoginResponse, which
 * starts member, stats and release requests. RefreshCallback, StatsRefreshCallback and
 * ResponseCallback write the package fields directly, broadcast "member-update" and call
 * saveMember. The credit and accepted-count getters start a new request once their data is ten
 * minutes old. logout clears the fields, the file and the account, and LogoutCallback then clears
 * local content.
 */
package com.elbevik.android.instant.member;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.elbevik.android.instant.ErrorCodeException;
import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.StepListener;
import com.elbevik.android.instant.UploadCallback;
import com.elbevik.android.instant.upload.ContentItem;
import com.elbevik.android.net.ApiClient;
import com.elbevik.android.net.ApiException;
import com.elbevik.android.net.ApiResponse;
import com.elbevik.android.net.HttpStatusException;
import com.elbevik.android.net.ResponseListener;
import com.elbevik.android.net.SignupParams;
import com.elbevik.android.net.StringMap;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the signed-in member's profile and upload statistics. They are mirrored in the private
 * file "member" and backed by the first "com.elbevik.android" account in AccountManager. Fields
 * are package-visible so the callbacks in this package can write them directly.
 */
public final class MemberSession {
	/**
	 * Told by handleLoginResponse about a ready session or an error state. It may be null, and
	 * every use checks for that.
	 */
	MemberListener listener;
	/**
	 * Receives updateProfile's step results. It is set by setCallback and cleared by
	 * clearCallback.
	 */
	private StepListener callback;
	String displayName;
	long memberId;
	String email;
	int keywordLanguage;
	String firstName;
	String lastName;
	String city;
	String address;
	String zipcode;
	int countryId;
	int countryStateId;
	int state;
	/**
	 * The counts come from StatsRefreshCallback or the member file, and nbCredits comes from
	 * RefreshCallback, ResponseCallback or the file.
	 */
	int nbMediaAccepted = 0;
	int nbMediaUploaded = 0;
	double nbCredits = 0.0;
	/**
	 * Set when an account exists at construction or by setLoggedIn, and cleared by logout.
	 * isLoggedIn also requires a stored account.
	 */
	private boolean loggedIn = false;
	/**
	 * Time in milliseconds of the last answered refresh. The starting value of 0 makes the first
	 * getter call start a refresh.
	 */
	long statsRefreshTime = 0L;
	long memberRefreshTime = 0L;
	/**
	 * True while a request is pending, so the getters do not start a second one.
	 */
	boolean statsLoading = false;
	boolean memberLoading = false;

	/**
	 * With a stored account, its credentials go to the ApiClient and the session counts as logged
	 * in. If there is no server session id yet, it logs in again; otherwise the profile is read
	 * from the file. With no account, nothing is loaded and every field keeps its default.
	 */
	public MemberSession() {
		AccountManager accountManager = AccountManager.get(ElbevikApp
				.getInstance().getApplicationContext());
		Account[] accounts = null;
		if (accountManager != null) {
			accounts = accountManager.getAccountsByType("com.elbevik.android");
		}
		ApiClient apiClient = ElbevikApp.getInstance().getApiClient();
		if ((accounts != null) && (accounts.length > 0)) {
			apiClient.setCredentials(getAccountName(), getAccountPassword());
			this.loggedIn = true;
			if (apiClient.getSessionId() == null) {
				loginWithAccount();
			} else
				loadMemberFromFile();
		}
	}

	/**
	 * Writes every profile and stats field as one JSON object to the private file "member",
	 * replacing its previous contents (MODE_PRIVATE). last_refresh is written but loadMemberFromFile
	 * does not read it. Any failure is only printed, so the file can keep older values.
	 */
	final void saveMember() {
		ElbevikApp app = ElbevikApp.getInstance();

		try {
			FileOutputStream os = app.openFileOutput("member", Context.MODE_PRIVATE);
			JSONObject member = new JSONObject();
			Calendar calendar = Calendar.getInstance();
			member.put("member_id", this.memberId);
			member.put("last_refresh", calendar.getTimeInMillis());
			member.put("email", this.email);
			member.put("keyword_language", this.keywordLanguage);
			member.put("display_name", this.displayName);
			member.put("first_name", this.firstName);
			member.put("last_name", this.lastName);
			member.put("country_id", this.countryId);
			member.put("country_state_id", this.countryStateId);
			member.put("city", this.city);
			member.put("address", this.address);
			member.put("zipcode", this.zipcode);
			member.put("nb_credits", this.nbCredits);
			member.put("state", this.state);
			member.put("nb_media_accepted", this.nbMediaAccepted);
			member.put("nb_media_uploaded", this.nbMediaUploaded);
			os.flush();

			String string = member.toString();
			if ((member instanceof JSONObject))
			{
				string = JSONObjectInstrumentation.toString(member);
			}
			// getBytes uses the platform default charset, and loadMemberFromFile reads with an
			// InputStreamReader that uses the same default.
			os.write(string.getBytes());
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the result of a login request.
	 */
	final void handleLoginResponse(ApiResponse response) {
		// State 0 starts the member, stats and releases requests and calls onSessionReady without
		// waiting for any of them.
		int status = response.getState();
		switch (status) {
		case 0:
			refreshMember(null);
			refreshStats();
			sync(null);

			if (this.listener != null)
				this.listener.onSessionReady();
			break;
		// 4001 and 4002 end the whole session with logout before the listener hears the state. Any
		// other state is only reported.
		case 4001:
		case 4002:
			logout();
			if (this.listener != null)
				this.listener.onRequestError(status);
			break;
		default:
			if (this.listener != null)
				this.listener.onRequestError(status);
			break;
		}
	}

	/**
	 * Refresh member session to get number of credits
	 */
	private boolean refreshMember(UploadCallback callback) {
		ElbevikApp app = ElbevikApp.getInstance();

		// Set before the request so getNbCredits does not start a second refresh while this one is
		// pending. RefreshCallback clears it, or the catch below when the request cannot start.
		this.memberLoading = true;

		// The result arrives through RefreshCallback, which updates the fields, broadcasts
		// "member-update" and saves the file.
		RefreshCallback cb = new RefreshCallback(this, null);
		try {
			app.getApiClient().getUserData(true, cb);
		} catch (ApiException e) {
			this.memberLoading = false;
		}

		// The result is true whether or not the request could start.
		return true;
	}

	/**
	 * Returns the first account of type "com.elbevik.android", or null when there is none or
	 * AccountManager.get returned null.
	 */
	private static Account getAccount() {
		AccountManager accountManager = AccountManager.get(ElbevikApp
				.getInstance().getApplicationContext());
		Account[] accounts = null;
		if (accountManager != null) {
			accounts = accountManager.getAccountsByType("com.elbevik.android");
		}
		if ((accounts != null) && (accounts.length > 0)) {
			return accounts[0];
		}
		return null;
	}

	/**
	 * Null when no account exists. Otherwise it returns the password AccountManager keeps for that
	 * account.
	 */
	private String getAccountPassword() {
		AccountManager accountManager = AccountManager.get(ElbevikApp
				.getInstance().getApplicationContext());

		Account account = getAccount();
		if (account == null)
			return null;
		return accountManager.getPassword(account);
	}

	private String getAccountName() {
		Account account = getAccount();
		if (account == null)
			return null;
		return account.name;
	}

	/**
	 * Refresh statistics data for the current member.
	 */
	final void refreshStats() {
		ElbevikApp app = ElbevikApp.getInstance();
		// Same guard as memberLoading, read by getNbMediaAccepted. StatsRefreshCallback clears it
		// on both success and failure, the catch below when the request cannot start.
		this.statsLoading = true;
		StatsRefreshCallback cb = new StatsRefreshCallback(this);
		try {
			app.getApiClient().getUserStats(true, cb);
		} catch (ApiException e) {
			this.statsLoading = false;
		}
	}

	/**
	 * Fills the profile and stats fields from the JSON that saveMember wrote, using 0 or null for
	 * any missing key. It returns false when the file is empty, missing or unreadable, and true
	 * otherwise.
	 */
	private boolean loadMemberFromFile() {
		ElbevikApp app = ElbevikApp.getInstance();
		boolean loaded = true;

		try {
			FileInputStream input = app.openFileInput("member");

			InputStreamReader in = new InputStreamReader(input);
			BufferedReader buffreader = new BufferedReader(in);

			String content;
			StringBuilder builder = new StringBuilder();

			// readLine drops line breaks, and saveMember writes the JSON as a single line.
			while ((content = buffreader.readLine()) != null) {
				builder.append(content);
			}
			content = builder.toString();
			// An empty file leaves every field as it was.
			if (content.length() <= 0) {
				loaded = false;
			} else {
				try {
					JSONObject json = JSONObjectInstrumentation.init(content);

					this.memberId = (json.has("member_id") ? json
							.getLong("member_id") : 0L);
					this.email = (json.has("email") ? json.getString("email") : null);
					this.displayName = (json.has("display_name") ? json
							.getString("display_name") : null);
					this.keywordLanguage = (json.has("keyword_language") ? json
							.getInt("keyword_language") : 0);
					this.firstName = (json.has("first_name") ? json
							.getString("first_name") : null);
					this.lastName = (json.has("last_name") ? json
							.getString("last_name") : null);
					this.countryId = (json.has("country_id") ? json
							.getInt("country_id") : 0);
					this.countryStateId = (json.has("country_state_id") ? json
							.getInt("country_state_id") : 0);
					this.city = (json.has("city") ? json.getString("city") : null);
					this.address = (json.has("address") ? json.getString("address")
							: null);
					this.zipcode = (json.has("zipcode") ? json.getString("zipcode")
							: null);
					this.nbCredits = (json.has("nb_credits") ? json
							.getDouble("nb_credits") : 0.0D);
					this.state = (json.has("state") ? json.getInt("state") : 0);
					this.nbMediaAccepted = (json.has("nb_media_accepted") ? json
							.getInt("nb_media_accepted") : 0);
					this.nbMediaUploaded = (json.has("nb_media_uploaded") ? json
							.getInt("nb_media_uploaded") : 0);
				} catch (JSONException e) {
					// Invalid JSON removes the file, so the next read takes the missing-file path.
					deleteMemberFile();
				}
			}
			input.close();
		} catch (FileNotFoundException e) {
			// A missing file is created empty, and a server refresh is started to fill the fields.
			try {
				FileOutputStream fos = app.openFileOutput("member", Context.MODE_PRIVATE);
				fos.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			refreshMember(null);
			return false;
		} catch (IOException e) {
			// Other read errors return false without starting a refresh.
			return false;
		}

		return loaded;
	}

	private static void deleteMemberFile() {
		ElbevikApp app = ElbevikApp.getInstance();
		try {
			// Opening in MODE_PRIVATE truncates the file first, so it is left empty even if deleteFile
			// fails.
			FileOutputStream os = app.openFileOutput("member", Context.MODE_PRIVATE);
			os.flush();
			os.close();
			app.deleteFile("member");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * After this, updateProfile results reach no StepListener.
	 */
	public final void clearCallback() {
		this.callback = null;
	}

	/**
	 * The value is saved to the file at once. The server callbacks overwrite keywordLanguage only
	 * when it is 0 or less, so a value set here is kept.
	 */
	public final void setKeywordLanguage(int language) {
		this.keywordLanguage = language;
		saveMember();
	}

	/**
	 * Creates the account on the server; on success SignupCallback logs in with the same login
	 * and password. language_id defaults to 2, and country_state_id is sent only when it is
	 * positive. A request error is raised as code 10000.
	 */
	public final void register(Bundle bundle) throws ErrorCodeException {
		String login = bundle.getString("login");
		String password = bundle.getString("password");
		String email = bundle.getString("email");
		int countryId = bundle.getInt("country_id");
		// A missing "country_id" reads as 0. A missing "country_state_id" reads as 0, so it is
		// left out of the request.
		int countryStateId = bundle.getInt("country_state_id", 0);
		int keywordLanguage = bundle.getInt("language_id", 2);
		SignupParams params = new SignupParams(login, password, email,
				keywordLanguage);
		params.put("country_id", String.valueOf(countryId));
		if (countryStateId > 0) {
			params.put("country_state_id", String.valueOf(countryStateId));
		}
		SignupCallback cb = new SignupCallback(this, login, password);
		try {
			ElbevikApp.getInstance().getApiClient().createUser(params, true, cb);
		} catch (ApiException e) {
			throw new ErrorCodeException("Network is unavailable", 10000);
		}
	}

	/**
	 * Fetch the member's releases from the server.
	 * 
	 * @param callback
	 *            notified with the result, may be null
	 */
	public final void sync(UploadCallback callback) {
		ElbevikApp app = ElbevikApp.getInstance();

		// SyncCallback passes the returned array to Release.importAll. If the request cannot
		// start, the caller gets onUploadFailure at once.
		SyncCallback cb = new SyncCallback(this, callback);

		try {
			app.getApiClient().getReleases(true, cb);
		} catch (ApiException e) {
			if (callback != null)
				callback.onUploadFailure();
		}
	}

	public final void setCallback(StepListener callback) {
		this.callback = callback;
	}

	public final void setListener(MemberListener listener) {
		this.listener = listener;
	}

	/**
	 * Throws code 10000 before sending when offline. The callback keeps the login and password so
	 * a successful answer can store them as the device account, which is also the path the
	 * constructor takes through loginWithAccount.
	 */
	public final void login(String login, String password) throws ApiException {
		ElbevikApp app = ElbevikApp.getInstance();

		LoginCallback cb = new LoginCallback(this, login, password);
		if (!app.isNetworkAvailable())
			throw new ApiException("Network is unavailable", 10000);
		app.getApiClient().loginUser(login, password, true, cb);
	}

	public final void updateProfile(Bundle params) {
		// Only keys present in the Bundle go into the body, and int values are sent as decimal
		// strings.
		StringMap body = new StringMap();
		if (params.containsKey("firstname")) {
			body.put("firstname", params.getString("firstname"));
		}
		if (params.containsKey("lastname")) {
			body.put("lastname", params.getString("lastname"));
		}
		if (params.containsKey("email")) {
			body.put("email", params.getString("email"));
		}
		if (params.containsKey("city")) {
			body.put("city", params.getString("city"));
		}
		if (params.containsKey("address")) {
			body.put("address", params.getString("address"));
		}
		if (params.containsKey("zipcode")) {
			body.put("zipcode", params.getString("zipcode"));
		}
		if (params.containsKey("country_id")) {
			body.put("country_id", String.valueOf(params.getInt("country_id")));
		}
		if (params.containsKey("country_state_id")) {
			body.put("country_state_id",
					String.valueOf(params.getInt("country_state_id")));
		}
		// Type 1 means that after the edit succeeds, the member data is fetched again with a
		// type-2 callback.
		ResponseCallback cb = new ResponseCallback(1);
		try {
			ElbevikApp.getInstance().getApiClient().editProfile(body, cb);
		} catch (ApiException e) {
			// A request that cannot start reports its code through onStepFailed.
			if (this.callback != null)
				this.callback.onStepFailed(e.getCode());
		}
	}

	/**
	 * Both the flag and a stored account are needed, so an account removed outside this class
	 * makes this false even while loggedIn is true.
	 */
	public final boolean isLoggedIn() {
		String loggedUsername = getAccountName();
		return (this.loggedIn) && (loggedUsername != null);
	}

	/**
	 * Counts rows in contents for the memberId in memory with status 2. It returns 0 when the
	 * database or cursor is null or no row comes back; after logout, memberId is 0, so rows for
	 * member 0 are counted.
	 */
	public final int countAcceptedContents() {
		SQLiteDatabase db = ElbevikApp.getInstance().getDatabaseHelper()
				.getReadableDatabase();
		String[] args = new String[2];
		args[0] = String.valueOf(this.memberId);
		args[1] = String.valueOf(2);
		Cursor c = null;
		int count = 0;

		if (db != null) {
			c = SQLiteInstrumentation
					.rawQuery(
							db,
							"SELECT COUNT(id) FROM contents WHERE member_id=? AND status = ? ",
							args);

			if (c != null) {
				if (c.moveToFirst())
					count = c.getInt(0);
				c.close();
			}
		}

		return count;
	}

	/**
	 * Ends the server session and resets every profile and stats field. It deletes the member
	 * file, resets the DontShowReleaseInfoPopup preference and removes the first stored account.
	 * Content files and tables are cleared later, when ContentItem.loadActive calls
	 * LogoutCallback.
	 */
	public final void logout() {
		ElbevikApp app = ElbevikApp.getInstance();

		app.getApiClient().logout();
		app.clearSession();
		this.loggedIn = false;
		this.memberId = 0L;
		this.displayName = null;
		this.email = null;
		this.keywordLanguage = 0;
		this.firstName = null;
		this.lastName = null;
		this.countryId = 0;
		this.state = 0;
		this.countryStateId = 0;
		this.city = null;
		this.address = null;
		this.zipcode = null;
		this.nbMediaUploaded = 0;
		this.nbMediaAccepted = 0;
		this.nbCredits = 0;

		deleteMemberFile();

		ElbevikApp.getInstance().putPreference("DontShowReleaseInfoPopup",
				false);

		AccountManager accountManager = AccountManager.get(ElbevikApp
				.getInstance().getApplicationContext());
		Account[] accounts = null;
		if (accountManager != null) {
			accounts = accountManager.getAccountsByType("com.elbevik.android");
		}
		if ((accounts != null) && (accounts.length > 0)) {
			// removeAccount runs asynchronously with no callback, but isLoggedIn already returns
			// false because loggedIn was cleared above.
			accountManager.removeAccount(accounts[0], null, null);
		}

		ContentItem.loadActive(new LogoutCallback(this, app));
	}

	/**
	 * The offline check comes first, so ApiException 10000 is thrown even inside the five-minute
	 * window. Example: with last_send_password at 1,000,000 ms, a request goes out only once the
	 * clock passes 1,300,000. With no stored time the default is -1, so a request is sent.
	 */
	public static void sendPasswordReminder(String email, String disp)
			throws ApiException {
		long lastSendDate = ElbevikApp.getInstance().getUserPreferences()
				.getLong("last_send_password", -1L);
		Calendar calendar = Calendar.getInstance();
		ElbevikApp app = ElbevikApp.getInstance();

		if (!app.isNetworkAvailable())
			throw new ApiException("Network is unavailable", 10000);
		// at most one reminder every five minutes
		if (lastSendDate + 300000L < calendar.getTimeInMillis())
			app.getApiClient().sendPassword(email, disp, true, null);
	}

	/**
	 * Returns the cached value at once. When the last refresh is over 600000 ms old and none is
	 * pending, it also starts one, whose value is announced later by a "member-update" broadcast.
	 */
	public final double getNbCredits() {
		if ((this.memberRefreshTime + 600000L < System.currentTimeMillis())
				&& (!this.memberLoading))
			refreshMember(null);
		return this.nbCredits;
	}

	/**
	 * Same query as countAcceptedContents, but with status -1.
	 */
	public final int countRejectedContents() {
		SQLiteDatabase db = ElbevikApp.getInstance().getDatabaseHelper()
				.getReadableDatabase();
		String[] args = new String[2];
		args[0] = String.valueOf(this.memberId);
		args[1] = String.valueOf(-1);
		Cursor c = null;
		int count = 0;

		if (db != null) {
			c = SQLiteInstrumentation
					.rawQuery(
							db,
							"SELECT COUNT(id) FROM contents WHERE member_id=? AND status = ? ",
							args);

			if (c != null) {
				if (c.moveToFirst())
					count = c.getInt(0);
				c.close();
			}
		}

		return count;
	}

	public final String getDisplayName() {
		return this.displayName;
	}

	public final String getCity() {
		return this.city;
	}

	public final int getCountryId() {
		return this.countryId;
	}

	public final int getCountryStateId() {
		return this.countryStateId;
	}

	public final long getMemberId() {
		return this.memberId;
	}

	public final int getKeywordLanguage() {
		return this.keywordLanguage;
	}

	public final String getEmail() {
		return this.email;
	}

	/**
	 * Same ten-minute rule as getNbCredits, applied to the stats request. The value returned is
	 * the one cached before any new request.
	 */
	public final int getNbMediaAccepted() {
		if ((this.statsRefreshTime + 600000L < System.currentTimeMillis())
				&& (!this.statsLoading))
			refreshStats();
		return this.nbMediaAccepted;
	}

	public final int getState() {
		return this.state;
	}

	public final String getAddress() {
		return this.address;
	}

	public final String getFirstName() {
		return this.firstName;
	}

	public final String getZipcode() {
		return this.zipcode;
	}

	public final String getLastName() {
		return this.lastName;
	}

	/**
	 * Used by the constructor. When login throws ApiException, for example when offline, the
	 * fields come from the member file instead.
	 */
	private void loginWithAccount() {
		try {
			login(getAccountName(), getAccountPassword());
		} catch (ApiException e) {
			loadMemberFromFile();
		}
	}

	/**
	 * Called by LoginCallback on a successful answer, before handleLoginResponse.
	 */
	public final void setLoggedIn() {
		this.loggedIn = true;
	}

	/**
	 * Type 1: profile edited, the member data is fetched again.
	 * Type 2: member data received.
	 */
	final class ResponseCallback implements ResponseListener {
		/**
		 * Chooses the branch in onSuccess and is the number passed to onStepDone.
		 */
		private final int type;

		private ResponseCallback(int type) {
			this.type = type;
		}

		@Override
		public final void onSuccess(ApiResponse response) {
			try {
				// Type 1 chains a type-2 request. Both types then call onStepDone(type), so type
				// 1 reports before the new data arrives; a type-2 request that cannot start is
				// reported through onStepFailed alone.
				switch (this.type) {
				case 1:
					ResponseCallback userDataCallback = new ResponseCallback(2);
					try {
						ElbevikApp.getInstance().getApiClient().getUserData(true, userDataCallback);
					} catch (ApiException e) {
						if (MemberSession.this.callback != null)
							MemberSession.this.callback.onStepFailed(e
									.getCode());
						return;
					}
					break;
				case 2:
					JSONObject member = response.toJsonObject();

					try {
						// Uses the same mapping as RefreshCallback: text fields and
						// country_state_id become null or 0 when the key is missing or JSON null.
						MemberSession.this.memberId = (member.has("id") ? member
								.getLong("id") : 0L);
						MemberSession.this.firstName = (member
								.has("firstname") ? !member.isNull("firstname") ? member
								.getString("firstname") : null
								: null);
						MemberSession.this.lastName = (member.has("lastname") ? !member
								.isNull("lastname") ? member
								.getString("lastname") : null : null);
						MemberSession.this.countryId = (member
								.has("country_id") ? member.getInt("country_id")
								: 0);
						MemberSession.this.countryStateId = (member
								.has("country_state_id") ? !member
								.isNull("country_state_id") ? member
								.getInt("country_state_id") : 0 : 0);
						MemberSession.this.displayName = (member
								.has("display_name") ? member
								.getString("display_name") : null);
						MemberSession.this.email = (member.has("email") ? member
								.getString("email") : null);
						MemberSession.this.city = (member.has("city") ? !member
								.isNull("city") ? member.getString("city")
								: null : null);
						MemberSession.this.address = (member.has("address") ? !member
								.isNull("address") ? member.getString("address")
								: null : null);
						MemberSession.this.zipcode = (member
								.has("zipcode") ? !member.isNull("zipcode") ? member
								.getString("zipcode") : null : null);
						MemberSession.this.nbCredits = (member
								.has("nb_credits") ? member
								.getDouble("nb_credits") : 0.0D);

						MemberSession.this.state = (member.has("state") ? member
								.getInt("state") : 0);

						// The server's language_id is taken only while no language is set locally.
						if (MemberSession.this.keywordLanguage <= 0) {
							MemberSession.this.keywordLanguage = (member
									.has("language_id") ? member
									.getInt("language_id") : 0);
						}

						Intent intent = new Intent("member-update");
						LocalBroadcastManager.getInstance(
								ElbevikApp.getInstance()).sendBroadcast(intent);

						// Saved only after every field has parsed. A JSONException skips the
						// broadcast and the save, but onStepDone still runs.
						MemberSession.this.saveMember();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (MemberSession.this.callback != null)
					MemberSession.this.callback.onStepDone(this.type);
			} catch (HttpStatusException e) {
				// State -3 reaches the StepListener through onStepFailed.
				response.setState(-3);
				onFailure(response);
			}
		}

		@Override
		public final void onFailure(ApiResponse res) {
			// The response state is reported as the error code, which is -3 when the body could
			// not be read.
			int error = res.getState();
			if (MemberSession.this.callback != null)
				MemberSession.this.callback.onStepFailed(error);
		}
	}
}
