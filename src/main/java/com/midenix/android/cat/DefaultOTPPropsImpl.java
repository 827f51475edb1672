/*
 * Supplies fixed OTP parameters to the token library as a lazily created singleton: a 30-second
 * time slice and no challenge mode, plus a length and character set that setContext reads from the
 * first entries of two array resources; until setContext runs, those two getters return 0 and
 * null.
 */
package com.midenix.android.cat;

import android.content.Context;

import com.prirelix.android.token.DefaultOTPProps;

public class DefaultOTPPropsImpl implements DefaultOTPProps
{
	private static DefaultOTPPropsImpl instance = null;
	static int s_otp_len;
	static String s_otp_chars;
	
	public static DefaultOTPPropsImpl get()
	{
		if (instance == null)
			instance = new DefaultOTPPropsImpl();
		return instance;
	}
	
	DefaultOTPPropsImpl() {}
	
	static public synchronized void setContext(Context context)
	{
		s_otp_len = context.getResources().getIntArray(R.array.otp_len_values)[0];
		s_otp_chars = context.getResources().getStringArray(R.array.otp_chars_values)[0];
	}
	
	public int getTimeSlice() { return 30; }
	public int getOtpLen() { return s_otp_len; }
	public String getOtpChars() { return s_otp_chars; }
	public boolean getChaMode() { return false; }
}
