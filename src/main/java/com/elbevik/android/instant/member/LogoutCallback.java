/*
 * Runs after MemberSession.logout once ContentItem.loadActive reports the active content items. It
 * deletes each item's file and empties the first four tables named in
 * ElbevikDatabaseHelper.tableNames. It then sends a local "member-logout" broadcast, so receivers
 * hear of the logout only after the local data is gone.
 */
package com.elbevik.android.instant.member;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.astuetz.util.SearchQuery;
import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.ElbevikDatabaseHelper;
import com.elbevik.android.instant.storage.StorageException;
import com.elbevik.android.instant.upload.ContentItem;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;

final class LogoutCallback implements ContentItem.ListCallback<ContentItem> {
	private ElbevikApp app;

	LogoutCallback(MemberSession memberSession, ElbevikApp app) {
		this.app = app;
	}

	@Override
	public final void onResult(ArrayList<ContentItem> contents) {
		for (ContentItem item : contents) {
			// Items with no URI are skipped, and a StorageException for one file is ignored so the
			// loop goes on with the others.
			if (item.getUri() != null)
				try {
					SearchQuery.deleteFile(item.getUri());
				} catch (StorageException e) {
				}
		}
		SQLiteDatabase db = this.app.getDatabaseHelper().getWritableDatabase();
		String[] tables = ElbevikDatabaseHelper.tableNames;
		// Only the first four entries of tableNames are used, so the array must hold at least four
		// names. Rows are deleted but the tables remain.
		for (int index = 0; index < 4; index++) {
			String table = tables[index];
			if (db != null)
				SQLiteInstrumentation.execSQL(db, "delete from " + table);
		}
		Intent intent = new Intent("member-logout");
		LocalBroadcastManager.getInstance(ElbevikApp.getInstance())
				.sendBroadcast(intent);
	}
}
