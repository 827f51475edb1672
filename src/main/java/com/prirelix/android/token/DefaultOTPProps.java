package com.prirelix.android.token;

/**
 * OTP options that a new key takes.
 */
public interface DefaultOTPProps {
	int getTimeSlice();

	int getOtpLen();

	String getOtpChars();

	boolean getChaMode();
}
