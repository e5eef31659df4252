package com.valtavik.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Shares the login info that HWUtils.setLastLoginInfo keeps with the other casino apps. A query of
 * the provider's own URI gives one row (token, type, date) once a token is kept and no row before;
 * any other URI gives null. Nothing can be changed through the provider.
 */
public abstract class CasinoContentProvider extends ContentProvider {

	protected abstract Boolean isUri(Uri uri);

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!isUri(uri)) {
			return null;
		}
		SharedPreferences prefs = getContext().getSharedPreferences("casino.logintoken", Context.MODE_PRIVATE);
		// Column order matters: HWUtils reads the token from 0, the type from 1 and the date from 2.
		MatrixCursor cursor = new MatrixCursor(new String[] { "token", "type", "date" });
		if (prefs.contains("token")) {
			cursor.addRow(new Object[] { prefs.getString("token", null), prefs.getString("type", null), prefs.getLong("date", 0) });
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
