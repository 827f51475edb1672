package com.prirelix.android.token;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers of the token library: the selected key, the network state, Base64 and SHA-1.
 */
public class utils {
	/** @return the key selected in the "key_pref" preferences, else the first key, else null */
	public static OTPKey getOTPKey(Context context, KeyStoreEvents events, DefaultOTPProps props) {
		return new KeyStore(context, events).getCurrentKey(
				context.getSharedPreferences("key_pref", Context.MODE_PRIVATE), props);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null;
	}

	/** @return whether the bytes are Base64 text that decodes */
	public static boolean isBase64(byte[] data) {
		if (data.length == 0 || data.length % 4 != 0) {
			return false;
		}
		for (byte b : data) {
			if (!(Character.isLetterOrDigit(b) || b == '+' || b == '/' || b == '=')) {
				return false;
			}
		}
		try {
			Base64.decode(data, Base64.NO_WRAP);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public static byte[] decodeBase64(byte[] data) {
		return Base64.decode(data, Base64.NO_WRAP);
	}

	public static String encodeBase64(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/** @return the Base64 of the UTF-8 text; null stays null */
	public static String encodeBase64String(String text) {
		if (text == null) {
			return null;
		}
		try {
			return encodeBase64(text.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the SHA-1 of the UTF-8 text, in lower-case hex */
	public static String getSHA1(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			return com.midenix.android.cat.utils.HexAsc(md.digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
