/*
 * Lets the Android account system add an account by sending the user to ElbevikLoginActivity, and
 * answers every other authenticator request with null or an empty label. addAccount does not
 * create the account itself. It returns a Bundle holding an Intent, and the framework starts that
 * activity, which receives the response object so it can report the outcome.
 */
package com.elbevik.android.instant.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elbevik.android.instant.activity.ElbevikLoginActivity;

public final class ElbevikAccountAuthenticator extends AbstractAccountAuthenticator {
	/**
	 * Kept so addAccount can build an Intent aimed at the login activity.
	 */
	private final Context context;

	public ElbevikAccountAuthenticator(Context context){
		super(context);
		this.context = context;
	}

	@Override
	public final Bundle addAccount(AccountAuthenticatorResponse accountAuthenticatorResponse, String accountType, String authTokenType, String[] requiredFeatures, Bundle options){
		Intent intent = new Intent(this.context, ElbevikLoginActivity.class);
		// The response travels inside the Intent so the login activity can later return its result
		// or an error through it.
		intent.putExtra("accountAuthenticatorResponse", accountAuthenticatorResponse);

		Bundle reply = new Bundle();
		reply.putParcelable("intent", intent);
		return reply;
	}

	@Override
	public final Bundle confirmCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, Bundle options){
		return null;
	}

	@Override
	public final Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse, String accountType){
		return null;
	}

	@Override
	public final Bundle getAuthToken(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String authTokenType, Bundle options){
		return null;
	}

	@Override
	public final String getAuthTokenLabel(String authTokenType){
		return "";
	}

	@Override
	public final Bundle hasFeatures(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String[] features){
		return null;
	}

	@Override
	public final Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String authTokenType, Bundle options){
		return null;
	}
}
