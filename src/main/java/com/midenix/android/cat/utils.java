/*
 * Static helpers for the app: hex encoding, AES key derivation and encryption with Spongy Castle,
 * chunked RSA public-key encryption, locale matching, date and time formatting, HTTP date parsing,
 * string splitting, manifest attribute lookup and MD5 hex digests. KeyFromPassword yields the
 * KeyParameter type that EncryptBytes, DecryptBytes and their Old_ variants take. The only shared
 * state is http_date_formats, which parseHttpDateString guards by being synchronized.
 */
package com.midenix.android.cat;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import org.spongycastle.crypto.AsymmetricBlockCipher;
import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.DataLengthException;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.AESLightEngine;
import org.spongycastle.crypto.engines.RSAEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.RSAKeyParameters;

public class utils {
	private static final String TAG = "utils";
	
	/**
	 * The alphabet has 64 characters; each one is picked as chars[|x| % 64], e.g. x = -70 becomes
	 * 70, and 70 % 64 = 6 gives 'g'.
	 */
	public static String RandomStr(int length) {
		String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789./";
		StringBuffer b = new StringBuffer(length);

		Random r = new Random();

		for (int i = 0; i < length; i++) {
			int x = r.nextInt();
			if (x < 0)
				x = -x;
			b.append(chars.charAt(x % chars.length()));
		}

		return b.toString();
	}

	/**
	 * Encodes b[start..end), end exclusive, as two lowercase hex digits per byte; & 0xff turns
	 * negative bytes into 0..255, so (byte)-1 gives "ff" and 5 gives "05".
	 */
	public static String HexAsc(byte[] b, int start, int end) {
		StringBuffer buf = new StringBuffer(b.length * 2);
		int i;

		for (i = start; i < end; i++) {
			String x = Integer.toHexString(b[i] & 0xff);
			if (x.length() < 2)
				buf.append("0");
			buf.append(x);
		}

		return buf.toString();
	}

	public static String HexAsc(byte[] b) {
		return HexAsc(b, 0, b.length);
	}

	/**
	 * Reads two hex digits per byte, e.g. "0aff" gives {0x0a, (byte)0xff}; input is expected to
	 * hold an even number of hex digits, and non-hex text throws NumberFormatException.
	 */
	public static byte[] HexAscToBytes(String s) {
		int len = s.length();
		byte[] result;

		if (len == 0)
			result = new byte[0];
		else {
			result = new byte[len / 2];

			for (int i = 0; i < len; i += 2)
				result[i / 2] = (byte) Integer.parseInt(s.substring(i, i + 2),
						16);
		}

		return result;
	}

	/**
	 * Null streams are ignored and any IOException from close is swallowed.
	 */
	public static void SafeClose(InputStream c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException ex) {
		}
	}

	public static void SafeClose(OutputStream c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException ex) {
		}
	}

    
	/**
	 * Hashes the UTF-8 password followed by a fixed suffix with MD5, giving a 16-byte key, which
	 * is AES-128; returns null if MD5 or UTF-8 is unavailable.
	 */
	public static KeyParameter KeyFromPassword(String password) {
		KeyParameter result = null;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(password.getBytes("utf8"));
			md.update("ok \u201e\u00c4\u00c7".getBytes("utf-8"));
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "cannot generate encryption key from password.", e);
			return result;
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "cannot encode password string as UTF-8.", e);
			return result;
		}
		byte[] raw_result = md.digest();
		result = new KeyParameter(raw_result);
		return result;
	}

	/**
	 * Uses AES in CBC mode with the default PKCS7 padding of PaddedBufferedBlockCipher; returns
	 * null on failure.
	 */
	public static byte[] EncryptBytes(KeyParameter crypt_key, byte[] data) {
		return CryptProcessBytes(new PaddedBufferedBlockCipher(
				new CBCBlockCipher(new AESLightEngine())), true, crypt_key, data);
	}

	public static byte[] DecryptBytes(KeyParameter crypt_key, byte[] data) {
		return CryptProcessBytes(new PaddedBufferedBlockCipher(
				new CBCBlockCipher(new AESLightEngine())), false, crypt_key,
				data);
	}

	private static byte[] CryptProcessBytes(PaddedBufferedBlockCipher ci,
			boolean isEncrypt, KeyParameter crypt_key, byte[] data) {
		ci.init(isEncrypt, crypt_key);
		// getOutputSize covers processBytes and doFinal together, so one buffer is reused for both
		// and each part goes to the stream; with PKCS7, encrypting 20 bytes gives 32 and 16 bytes
		// also gives 32.
		int inBlockSize = data.length;
		int outBlockSize = ci.getOutputSize(inBlockSize);
		byte[] outblock = new byte[outBlockSize];
		ByteArrayOutputStream os_writer = new ByteArrayOutputStream();
		try {
			int outL = ci.processBytes(data, 0, data.length, outblock, 0);
			if (outL > 0)
				os_writer.write(outblock, 0, outL);
			outL = ci.doFinal(outblock, 0);
			if (outL > 0)
				os_writer.write(outblock, 0, outL);
		} catch (DataLengthException e) {
			// Every failure returns null rather than throwing; a bad padding, as from a wrong key,
			// is logged only at debug level.
			Log.e(TAG, "failed to decrypt data.", e);
			return null;
		} catch (IllegalStateException e) {
			Log.e(TAG, "failed to decrypt data.", e);
			return null;
		} catch (InvalidCipherTextException e) {
			Log.d(TAG, "failed to decrypt data.", e);
			return null;
		}
		return os_writer.toByteArray();
	}

	public static byte[] Old_DecryptBytes(KeyParameter crypt_key, byte[] data) {
		return Old_CryptProcessBytes(new AESLightEngine(), false, crypt_key,
				data);
	}

	public static byte[] Old_EncryptBytes(KeyParameter crypt_key, byte[] data) {
		return Old_CryptProcessBytes(new AESLightEngine(), true, crypt_key,
				data);
	}

	/**
	 * Encrypts or decrypts raw AES blocks in place at matching offsets, without chaining; the
	 * output rounds up to whole blocks with at least one, e.g. 20 input bytes give 32, and empty
	 * input returns 16 zero bytes without touching the cipher.
	 */
	private static byte[] Old_CryptProcessBytes(BlockCipher ci,
			boolean isEncrypt, KeyParameter crypt_key, byte[] data) {
		int proc_len;
		int cur_len;

		ci.init(isEncrypt, crypt_key);

		int block_size = ci.getBlockSize();
		int result_size = data.length;
		if (result_size < block_size)
			result_size = block_size;
		// room for the padded last block
		if (result_size % block_size != 0)
			result_size += block_size - result_size % block_size;
		byte[] result = new byte[result_size];

		cur_len = 0;
		while (cur_len < data.length) {
			if (data.length - cur_len < block_size) {
				// last partial block, padded with 0xff
				byte indata[] = new byte[block_size];
				for (int i = cur_len; i < data.length; i++)
					indata[i - cur_len] = data[i];
				// Fills the rest of the last block with 0xff; for 20 bytes, indices 20..31 become
				// -1.
				for (int i = data.length; i < cur_len + block_size; i++)
					indata[i - cur_len] = -1;
				proc_len = ci.processBlock(indata, 0, result, cur_len);
			} else
				proc_len = ci.processBlock(data, cur_len, result, cur_len);
			// processBlock normally returns the block size; a non-positive count makes the whole
			// result null.
			if (proc_len <= 0) {
				result = null;
				break;
			}
			cur_len += proc_len;
		}
		return result;
	}

	/**
	 * The modulus comes from hex, and the public exponent is 0x11 = 17; RSAEngine adds no padding,
	 * so data is cut into getInputBlockSize chunks, e.g. 300 bytes under a 1024-bit key give
	 * chunks of 127, 127 and 46 bytes, each encrypted to a 128-byte block, for 384 bytes.
	 */
	public static byte[] RSA_Encrypt(String hex_pub_key, byte[] data) throws IOException {
		BigInteger mod = new BigInteger(hex_pub_key, 16);
		BigInteger pubExp = new BigInteger("11", 16);

		RSAKeyParameters pubParameters = new RSAKeyParameters(false, mod,
				pubExp);
		AsymmetricBlockCipher eng = new RSAEngine();
		eng.init(true, pubParameters);
		// Stays null if processBlock throws InvalidCipherTextException.
		byte[] bs = null;
		try {
			int len;
			int cur_pos;
			int inblocklen = eng.getInputBlockSize();

			ByteArrayOutputStream sb;
			sb = new ByteArrayOutputStream(data.length);
			cur_pos = 0;
			while (cur_pos < data.length) {
				len = data.length - cur_pos;
				if (len > inblocklen)
					len = inblocklen;
				sb.write(eng.processBlock(data, cur_pos, len));
				cur_pos += len;
			}
			sb.flush();
			bs = sb.toByteArray();
		} catch (InvalidCipherTextException e) {
		}
		
		return bs;
	}
	
	/**
	 * Underscores become hyphens first, so "zh_CN" and "zh-CN" match alike; any "en" or "en-"
	 * locale gives "English", and unknown locales give an empty string.
	 */
	public static String mapLocaleToDesc(String locale) {
		String locale_desc;
		String tmp = locale.replace('_', '-');
		if (tmp.equals("zh-CN")) {
			locale_desc = "\u00c1\u00c6\u00c4\u2030\u03a9\u00ec\u2030\u220f\u2260\u00ca\u00f1\u00e1";
		} else if (tmp.equals("zh-TW") || tmp.equals("zh-HK") || tmp.equals("zh")) {
			locale_desc = "\u00c1\u03c0\u00c5\u00c8\u00b4\u00ee\u2030\u220f\u2260\u00ca\u00f1\u00e1";
		} else if (tmp.equals("en") || tmp.startsWith("en-")) {
			locale_desc = "English";
		} else {
			locale_desc = "";
			System.out.println("cannot map locale " + tmp + " to description.");			
		}
		return locale_desc;
	}

	/**
	 * Splits at the first hyphen: "zh-TW" gives {"zh","TW"}, and "en" gives {"en", null}.
	 */
	public static String[] split_locale_parts(String locale) {
		String lang = locale;
		String country = null;
		int h = locale.indexOf('-');
		if (h > -1) {
			lang = locale.substring(0, h);
			country = locale.substring(h + 1);
		}
		return new String[]{lang, country};
	}

	/**
	 * Returns the first index equal to locale, skipping null or empty entries, or -1.
	 */
	private static int choose_exact_locale(String locale,
			String[] locale_list) {
		for (int i = 0; i < locale_list.length; i++) {
			if (locale_list[i] == null || locale_list[i].length() == 0) {
				continue;
			}
			if (locale_list[i].equals(locale)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the first entry whose language part equals lang, e.g. "zh" matches "zh-TW".
	 */
	private static int choose_closest_lang(String lang,
			String[] locale_list) {
		for (int i = 0; i < locale_list.length; i++) {
			if (locale_list[i] == null || locale_list[i].length() == 0) {
				continue;
			}
			String lang0 = split_locale_parts(locale_list[i])[0];
			if (lang0.equals(lang)) {
				return i;
			}
		}
		return -1;		
	}
	
	/**
	 * Tries, in order, the exact locale, the bare language as an exact entry, any entry with that
	 * language, then any English entry, else -1; for "zh-HK" and {"en-US","zh-TW"}, the third step
	 * returns 1.
	 */
	public static int choose_closest_locale(String locale, String[] locale_list) {
		String[] parts = split_locale_parts(locale);
		String lang = parts[0];
		int x;
		x = choose_exact_locale(locale, locale_list);
		if (x < 0) {
			if (lang != null) {
				x = choose_exact_locale(lang, locale_list);
				if (x >= 0) {
					return x;
				}
				x = choose_closest_lang(lang, locale_list);
				if (x >= 0) {
					return x;
				}
			}
			x = choose_closest_lang("en", locale_list);
			if (x < 0) {
				x = -1;
			}
		}
		return x;
	}
	
	/**
	 * Sorts in place, ascending by compareTo: for each i, any later element that is smaller is
	 * swapped into position i, which takes O(n²) comparisons.
	 */
	public static void bubbleSort(String[] array) {
		for (int i = 0; i < array.length; i++) {
			for (int j = i + 1; j < array.length; j++) {
				if (array[i].compareTo(array[j]) > 0) {
					String tmp = array[i];
					array[i] = array[j];
					array[j] = tmp;
				}
			}
		}
	}

	/**
	 * Pads single digits to two, e.g. 7 gives "07" and 12 gives "12".
	 */
	public static String formatInt2(int x) {
		if (x < 10) {
			return "0" + x;
		} else {
			return "" + x;
		}
	}
	
	/**
	 * Fields are not zero-padded, a newline separates date and time, and it ends with the raw zone
	 * offset in minutes, e.g. 28800000 ms gives 480, with daylight saving left out.
	 */
	public static String formatDate(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return "" + c.get(Calendar.YEAR) + "-" 
				+ (c.get(Calendar.MONTH) + 1) 
				+ "-" + c.get(Calendar.DATE) + "\n"
				+ c.get(Calendar.HOUR_OF_DAY)
				+ ":" + c.get(Calendar.MINUTE)
				+ ":" + c.get(Calendar.SECOND)
				+ " " + (c.getTimeZone().getRawOffset() / 60 / 1000);
	}

	/**
	 * Calendar.MONTH is zero-based, hence +1; the month is padded but the day is not.
	 */
	public static String formatCalendar_Date(Calendar c) {
		return ""
				+ c.get(Calendar.YEAR) 
				+ "-" 
				+ formatInt2(c.get(Calendar.MONTH) + 1) 
				+ "-" 
				+ c.get(Calendar.DATE);
	}
	
	public static String formatCalendar_Time(Calendar c) {
		return "" 
				+ formatInt2(c.get(Calendar.HOUR_OF_DAY))
				+ ":" 
				+ formatInt2(c.get(Calendar.MINUTE))
				+ ":" 
				+ formatInt2(c.get(Calendar.SECOND));
	}

	public static String formatCalendar_TimeZone(Calendar c) {
		return "" + (c.getTimeZone().getRawOffset() / 60 / 1000);
	}
	
	/**
	 * Splits on the literal separator, not a regex: "a,,b" on "," gives {"a","","b"}, "a," gives
	 * {"a"}, and "" gives an empty array.
	 */
	public static String[] splitString(String s, String sp) {		
		Vector<String> result = new Vector<String>(1);
		int pos = 0;
		int len = s.length();
		int end;
		while (pos < len) {
			end = s.indexOf(sp, pos);
			if (end <= -1) {
				result.addElement(s.substring(pos));
				break;
			}
			result.addElement(s.substring(pos, end));
			pos = end + sp.length();
		}
		String[] sa = new String[result.size()];
		for (int i = 0; i < result.size(); i++) {
			sa[i] = result.elementAt(i);
		}
		return sa;
	}

	/**
	 * Sleeps delay ms on a new thread, then requests a collection; an interrupt only cuts the
	 * sleep short.
	 */
	public static void call_gc(final long delay) {
		Thread t = new Thread() {
			public void run() {
				try {
					sleep(delay);
				} catch (InterruptedException e) {
				}
				System.gc();
			}
		};
		t.start();
	}

	public static boolean isNonEmptyStr(String s) {
		return (s != null && s.length() > 0);
	}
	
	
	/**
	 * Reads the whole stream with the platform charset, then scans lines split on \n for the first
	 * whose text before the first ':' equals name exactly; the value is trimmed, which also drops
	 * a trailing \r. Returns null for null input, a read error or no match, and does not close the
	 * stream.
	 */
	public static String getPropertyFromMF(InputStream input, String name) {
		String s = null;
		if (input != null) {
			DataInputStream dis = new DataInputStream(input);
			String content;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = dis.read(buf)) != -1;) {
					bytes.write(buf, 0, n);
				}
				content = new String(bytes.toByteArray());
			} catch (IOException e) {
				return s;
			}
			while (content.length() > 0) {
				String next_content = "";
				String line;
				int line_end_idx = content.indexOf("\n");
				if (line_end_idx < 0) {
					line = content;
				} else {
					line = content.substring(0, line_end_idx);
					next_content = content.substring(line_end_idx + 1);
				}
				int name_start_idx = line.indexOf(':');
				if (name_start_idx >= 0) {
					String attr_name = line.substring(0, name_start_idx);
					if (attr_name.equals(name)) {
						String attr_value = line.substring(name_start_idx + 1);
						return attr_value.trim();
					}
				}
				content = next_content;
			}
		}
		return s;
	}
	
	public static void ToastReportException(Activity activity, Exception e) {
		Log.e(TAG, "database exception.", e);
		// The exception is the only format argument for the db_error_msg_fmt resource.
		String fmt = activity.getResources().getString(R.string.db_error_msg_fmt);
		String err_msg = String.format(fmt, e);
    	Toast.makeText(activity, err_msg, Toast.LENGTH_LONG).show();		
	}


	/**
	 * Compares with equals and returns the first index, or -1.
	 */
	public static <T> int arrayIndexOf(T[] array, T elem) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(elem)) {
				return i;
			}
		}
		return -1;
	}

	public static int arrayIndexOf(int[] array, int elem) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == elem) {
				return i;
			}
		}
		return -1;
	}

	public static String timeToString(java.util.Date date, int offset, String fmt) {
		// offset is in seconds; 1000L keeps the product in long arithmetic. Formatting uses the
		// default locale and time zone.
		date = new java.util.Date(date.getTime() + offset * 1000L);
		SimpleDateFormat format = new SimpleDateFormat(fmt);
		return format.format(date);
	}
	
	/**
	 * Locale.US keeps English day and month names parseable whatever the device locale;
	 * SimpleDateFormat is not thread-safe, hence the synchronized parser below.
	 */
	public final static SimpleDateFormat[] http_date_formats = {
		new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",
				Locale.US),
	};

	public static synchronized java.util.Date parseHttpDateString(String datestr) {
		java.util.Date date;
		for (SimpleDateFormat fmt: http_date_formats) {
			try {
				// Parsing with a ParsePosition returns null on mismatch instead of throwing;
				// formats are tried in order and null is returned if none match.
				date = fmt.parse(datestr, new ParsePosition(0));
				if (date != null) {
					return date;
				}
				Log.d(TAG, "parseHttpDateString date is null");
			} catch (IllegalArgumentException ex) {
				Log.d(TAG, "parseHttpDateString exception");
			}
		}
		return null;
	}

	public static final String padNum(int num) {
		return num < 10 ? "0"+num : String.valueOf(num);
	}

	/**
	 * A null encoding means UTF8; the result is 32 lowercase hex characters, with bytes below 0x10
	 * zero-padded.
	 */
	public static String getMD5(String value, String encoding) {
		String md5String = null;
		try {
			if (encoding == null) {
				encoding = "UTF8";
			}
			MessageDigest md = MessageDigest.getInstance("MD5");
			try {
				md.update(value.getBytes(encoding));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			byte[] byteArray = md.digest();
			StringBuffer md5StrBuff = new StringBuffer();
			for (int i = 0; i < byteArray.length; i++) {
				if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
					md5StrBuff.append("0").append(
							Integer.toHexString(0xFF & byteArray[i]));
				else
					md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
			}
			md5String = md5StrBuff.toString();
		} catch (NoSuchAlgorithmException e) {
			System.out.print("test exception");
		}
		return md5String;
	}

	public static String getMD5(String value) {
		return getMD5(value, null);
	}

}
