package com.prirelix.android.token;

/** Test access: forgets the passwords given in this process, as a restart of the app does. */
public class Passwords {
	public static void forget() {
		synchronized (OTPKey.s_decrypted) {
			OTPKey.s_decrypted.clear();
		}
	}
}
