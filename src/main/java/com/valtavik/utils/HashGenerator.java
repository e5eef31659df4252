/*
 * Hashes strings or bytes with MD5 or SHA-1 through MessageDigest and turns the digest into
 * lowercase hex; fromHex decodes such hex back into bytes. String overloads convert with the
 * platform default charset through getBytes().
 */
package com.valtavik.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashGenerator
{
    private final static char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static String makeMD5Hash(String str)
    {
		return makeHash(str.getBytes(), "MD5");
	}
	
	public static String makeMD5Hash(byte[] data)
    {
		return makeHash(data, "MD5");
	}
	
	public static String makeSHA1Hash(String str)
    {
		return makeHash(str.getBytes(), "SHA1");
	}

    static String makeHash(byte[] data, String algorithm)
    {
		// null is returned when the named algorithm is not available.
		String hash = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(data);
			byte[] hashBytes = md.digest();
			hash = asHex(hashBytes);
		} catch (NoSuchAlgorithmException e) {
		}
		return hash;
	}
	
	/**
	 * Each byte gives two chars, high nibble first, so 0xA5 becomes "a5". Masking with 0xF after
	 * >>> keeps sign-extended negative bytes within 0..15.
	 */
	public static String asHex(byte[] buf)
    {
		char[] chars = new char[2 * buf.length];
		int x = 0;
		for (final byte b : buf) {
			chars[x++] = HEX_CHARS[(b >>> 4) & 0xF];
			chars[x++] = HEX_CHARS[b & 0xF];
		}
		return new String(chars);
	}
	
	/**
	 * Each pair of characters forms one byte, high digit first, so "a5" becomes (byte) 0xA5.
	 */
	public static byte[] fromHex(String hex)
	{
		int NumberChars = hex.length();
		byte[] bytes = new byte[NumberChars / 2];
		for (int i = 0; i < NumberChars; i += 2) {
			bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
					| Character.digit(hex.charAt(i+1), 16));
		}
		return bytes;
	}
}
