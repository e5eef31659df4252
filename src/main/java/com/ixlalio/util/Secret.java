/*
 * Signs a URL by adding a "secret" query parameter: the lowercase hex SHA-1 of the stored secret
 * followed by each existing parameter name and value, in sorted name order. sign builds the
 * caller's builder to read its parameters, then appends to that same builder and builds again.
 */
package com.ixlalio.util;

import android.net.Uri;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Secret
{
	private static final String PARAM_SECRET = "secret";

	private final String	mSecret;

	public Secret(String secret)
	{
		mSecret = secret;
	}

	public Uri sign(Uri.Builder url)
	{
		Uri uri = url.build();

		List<String> paramsList = new ArrayList<String>(HWUtils.getQueryParameterNames(uri));
		// Sorting makes the signature independent of the order in which parameters were added.
		Collections.sort(paramsList);
		
		StringBuilder hashLine = new StringBuilder(mSecret);

		for (String key : paramsList)
		{
			hashLine.append(key);
			hashLine.append(uri.getQueryParameter(key));
		}

		// E.g. secret "k" with b=2 and a=1 hashes the string "ka1b2".
		url.appendQueryParameter(PARAM_SECRET, hexSHA1(hashLine.toString()));

		return url.build();
	}

	// Convert byte string to hex string
	private static String byteToHexString(byte[] b)
	{
		if (b == null)
			return null;

		StringBuilder sb = new StringBuilder(2 * b.length);

		for (byte B : b)
		{
			int v = B & 0xff;

			// Pads values below 16, so 0x0a gives "0a" and every byte takes two digits.
			if (v < 0x10)
				sb.append('0');

			sb.append(Integer.toHexString(v));
		}

		return sb.toString().toLowerCase();
	}

	// Hash URL parameters
	private static String hexSHA1(String url)
	{
		try
		{
			MessageDigest algorithm = MessageDigest.getInstance("SHA-1");
			algorithm.update(url.getBytes("utf-8"));
			byte[] result = algorithm.digest();

			return byteToHexString(result);
		}
		catch (Exception e)
		{
		}

		return null;
	}
}
