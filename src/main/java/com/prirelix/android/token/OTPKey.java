package com.prirelix.android.token;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;

import com.midenix.android.cat.InputKeyPasswordDlg;
import com.midenix.android.cat.utils;

import java.security.GeneralSecurityException;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One key of the KeyStore and the OTPs it makes: HMAC-SHA1 over the time-slice counter (and the
 * challenge in challenge mode), dynamic truncation as in RFC 4226, and the value written with the
 * key's characters. A password-protected key is stored encrypted; once its password is given, the
 * plain key is kept for the rest of the process.
 */
public class OTPKey {
	public static class NeedDecrypt extends Exception {
	}

	public static class NeedChallenge extends Exception {
	}

	public static class ChallengeNotNeeded extends Exception {
	}

	public static class DecryptError extends Exception {
	}

	public static class EncryptError extends Exception {
	}

	public interface DecryptKeyListener {
		void onKeyDecryptDone(OTPKey key, boolean noerror);

		void onKeyDecryptError(OTPKey key, InputKeyPasswordDlg dialog);
	}

	/** Plain key data of the protected keys decrypted in this process, by key id. */
	static final HashMap<Long, byte[]> s_decrypted = new HashMap<Long, byte[]>();

	final long m_id;
	String m_name;
	byte[] m_data;
	final long m_create_time;
	int m_time_slice;
	int m_otp_len;
	String m_otp_chars;
	boolean m_cha_mode;
	boolean m_encrypted;

	OTPKey(long id, String name, byte[] data, long create_time, int time_slice, int otp_len,
			String otp_chars, boolean cha_mode, boolean encrypted) {
		m_id = id;
		m_name = name;
		m_data = data;
		m_create_time = create_time;
		m_time_slice = time_slice;
		m_otp_len = otp_len;
		m_otp_chars = otp_chars;
		m_cha_mode = cha_mode;
		m_encrypted = encrypted;
	}

	/** Device time in seconds plus the clock offset of AppSettings. */
	public static long effectiveCurrentOTPTime(Context context) {
		return System.currentTimeMillis() / 1000 + AppSettings.getTimeFixSeconds(context);
	}

	public long getId() {
		return m_id;
	}

	public String getName(String if_unnamed) {
		return (m_name == null || m_name.length() == 0) ? if_unnamed : m_name;
	}

	public String getRealName() {
		return m_name;
	}

	/** @return the creation time in seconds */
	public long getCreateTime() {
		return m_create_time;
	}

	public int getTimeSlice() {
		return m_time_slice;
	}

	public int getOtpLen() {
		return m_otp_len;
	}

	public String getOtpChars() {
		return m_otp_chars;
	}

	public boolean inChallengeMode() {
		return m_cha_mode;
	}

	@Override
	public String toString() {
		return getName("#" + m_id);
	}

	byte[] plainData() {
		if (!m_encrypted) {
			return m_data;
		}
		synchronized (s_decrypted) {
			return s_decrypted.get(m_id);
		}
	}

	/**
	 * @param otp_ttl when not null, its first element gets the seconds left in the slice
	 */
	public String makeOTP(byte[] challenge, long cur_sec, int[] otp_ttl)
			throws NeedDecrypt, NeedChallenge, ChallengeNotNeeded {
		byte[] key = plainData();
		if (key == null) {
			throw new NeedDecrypt();
		}
		if (m_cha_mode && challenge == null) {
			throw new NeedChallenge();
		}
		if (!m_cha_mode && challenge != null) {
			throw new ChallengeNotNeeded();
		}
		long counter = cur_sec / m_time_slice;
		byte[] hash;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			for (int i = 7; i >= 0; i--) {
				mac.update((byte) (counter >>> (8 * i)));
			}
			if (challenge != null) {
				mac.update(challenge);
			}
			hash = mac.doFinal();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		int offset = hash[hash.length - 1] & 0xf;
		long value = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
				| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
		int base = m_otp_chars.length();
		char[] otp = new char[m_otp_len];
		for (int i = m_otp_len - 1; i >= 0; i--) {
			otp[i] = m_otp_chars.charAt((int) (value % base));
			value /= base;
		}
		if (otp_ttl != null) {
			otp_ttl[0] = (int) (m_time_slice - cur_sec % m_time_slice);
		}
		return new String(otp);
	}

	/**
	 * @return true when the key can make OTPs now. Otherwise, with prompt set, the context (a
	 *         DecryptKeyListener) is asked for the password and told of the result later.
	 * @throws DecryptError when the key is protected and the context cannot be asked
	 */
	public boolean hasBeenDecrypted(Context context, boolean prompt) throws DecryptError {
		if (plainData() != null) {
			return true;
		}
		if (!prompt || !(context instanceof DecryptKeyListener)) {
			throw new DecryptError();
		}
		final DecryptKeyListener listener = (DecryptKeyListener) context;
		InputKeyPasswordDlg dlg = new InputKeyPasswordDlg(context);
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				InputKeyPasswordDlg pwd_dlg = (InputKeyPasswordDlg) dialog;
				String password = pwd_dlg.getPassword();
				if (password == null) {
					listener.onKeyDecryptDone(OTPKey.this, false);
					return;
				}
				byte[] plain = utils.DecryptBytes(utils.KeyFromPassword(password), m_data);
				if (plain == null) {
					listener.onKeyDecryptError(OTPKey.this, pwd_dlg);
				} else {
					synchronized (s_decrypted) {
						s_decrypted.put(m_id, plain);
					}
					listener.onKeyDecryptDone(OTPKey.this, true);
				}
			}
		});
		dlg.show();
		return false;
	}

	public boolean updateName(Context context, KeyStoreEvents events, String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		boolean done = new KeyStore(context, events).updateKey(m_id, values);
		if (done) {
			m_name = name;
		}
		return done;
	}

	public boolean updateOtpOptions(Context context, KeyStoreEvents events, boolean cha_mode,
			int otp_len, int time_slice, String otp_chars) {
		ContentValues values = new ContentValues();
		values.put("cha_mode", cha_mode ? 1 : 0);
		values.put("otp_len", otp_len);
		values.put("time_slice", time_slice);
		values.put("otp_chars", otp_chars);
		boolean done = new KeyStore(context, events).updateKey(m_id, values);
		if (done) {
			m_cha_mode = cha_mode;
			m_otp_len = otp_len;
			m_time_slice = time_slice;
			m_otp_chars = otp_chars;
		}
		return done;
	}

	/** An empty password stores the key in plain again. */
	public boolean encryptByPassword(Context context, KeyStoreEvents events, String password)
			throws NeedDecrypt, EncryptError {
		byte[] plain = plainData();
		if (plain == null) {
			throw new NeedDecrypt();
		}
		boolean encrypt = password.length() > 0;
		byte[] data = plain;
		if (encrypt) {
			data = utils.EncryptBytes(utils.KeyFromPassword(password), plain);
			if (data == null) {
				throw new EncryptError();
			}
		}
		ContentValues values = new ContentValues();
		values.put("data", data);
		values.put("encrypted", encrypt ? 1 : 0);
		boolean done = new KeyStore(context, events).updateKey(m_id, values);
		if (done) {
			synchronized (s_decrypted) {
				s_decrypted.put(m_id, plain);
			}
			m_data = data;
			m_encrypted = encrypt;
		}
		return done;
	}
}
