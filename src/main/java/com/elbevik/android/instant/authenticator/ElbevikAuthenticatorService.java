/*
 * Exposes the binder of ElbevikAccountAuthenticator to the Android account system.
 */
package com.elbevik.android.instant.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ElbevikAuthenticatorService extends Service {
	private ElbevikAccountAuthenticator authenticator;

	@Override
	public IBinder onBind(Intent intent){
		return this.authenticator.getIBinder();
	}

	@Override
	public void onCreate(){
		// Android runs onCreate before onBind, so the authenticator exists by the time its binder
		// is requested.
		this.authenticator = new ElbevikAccountAuthenticator(this);
	}
}
