/*
 * Provider that matches one fixed blackjack logintoken content URI and reports a single-item MIME
 * type; all other behaviour is inherited from CasinoContentProvider.
 */
package com.valtavik.providers;

import android.net.Uri;

import com.valtavik.utils.CasinoContentProvider;

public class Blackjack extends CasinoContentProvider {

	private final Uri URI = new Uri.Builder().scheme("content").authority("com.valtavik.providers.blackjack").appendPath("logintoken").build();
	
	public String getType(Uri uri) {
		return "vnd.android.cursor.item/vnd.com.casino.providers.blackjack.logintoken";
	}

	protected Boolean isUri(Uri uri) {
		return uri.equals(URI);
	}

}
