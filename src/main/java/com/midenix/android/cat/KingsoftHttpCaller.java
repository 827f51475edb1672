/*
 * Builds signed request URLs for a remote service that manages passports, serial numbers and SMS
 * codes, and fetches each one as JSON through the inherited safe_call. Most requests take the
 * current OTP time as a timestamp and compute an MD5 over their parameters, then the timestamp,
 * then kingsoftSecretKey. They format the timestamp, the digest and the parameters into a URL
 * pattern read from string resources. fixResponse rewrites the raw response text before it is
 * parsed. getSignCode and getAuthCode send their URLs without a timestamp or digest.
 */
package com.midenix.android.cat;

import android.content.Context;
import android.util.Log;

import com.prirelix.android.token.JsonHttpCaller;
import com.prirelix.android.token.OTPKey;

import java.net.URLEncoder;

import org.json.JSONObject;

public class KingsoftHttpCaller extends JsonHttpCaller {
	public static final String TAG = "KingsoftHttpCaller";
	/**
	 * Appended last to every MD5 input in this class, so the server-side check depends on it.
	 */
	private static final String kingsoftSecretKey = "YOUR_KINGSOFT_SECRET_KEY";

	// 获取当前 OTP 时间戳
	static String getCurrentTimestamp() {
		// The value is whatever OTPKey.effectiveCurrentOTPTime returns for the application
		// context, written as a decimal string, so it can be called without an instance.
		return String.valueOf(OTPKey.effectiveCurrentOTPTime(MyApp.getAppContext()));
	}

	public static String initWithoutCodeUrlStr(Context ctx) {
		String initWithoutCodeUrlFmt = ctx
				.getString(R.string.init_without_code_url_fmt);
		String time = getCurrentTimestamp();
		// This digest covers only the time followed by the secret, since this URL carries no user
		// parameters.
		String authKey = utils.getMD5(time + kingsoftSecretKey);
		String initWithoutCodeUrl = String.format(initWithoutCodeUrlFmt, time, authKey);
		return initWithoutCodeUrl;
	}

	@Override
	protected String getUserAgent() {
		return "MideNix-Android";
	}

	@Override
	protected String fixResponse(String result) {
		StringBuilder sb = new StringBuilder();
		if (result != null && !"".equals(result)) {
			if (result.startsWith("[")) {
				sb.append("{");
				sb.append("'ok':'").append(result).append("'}");
				result = sb.toString();
			}
			if (!result.startsWith("{") || "".equals(result)) {
				result = "{\"failed\":\"no good\"}";
			}
		}
		Log.d(TAG, "kingsoft client call res => " + result);
		return result;
	}

	public JSONObject getGameList(Context ctx, String passport) {
		String time = getCurrentTimestamp();
		// The digest uses the raw passport; only the copy placed in the URL is URL-encoded.
		String authKey = utils.getMD5(passport + time + kingsoftSecretKey);
		String gameListUrlFmt = ctx.getString(R.string.gamelist_url_fmt);
		String gameListUrl = String.format(gameListUrlFmt, time, authKey,
				URLEncoder.encode(passport));

		return safe_call(gameListUrl);
	}

	/* 得到短信验证码 */
	public JSONObject getSMSCode(Context ctx, String passport) {
		String time = getCurrentTimestamp();
		String mPassport = URLEncoder.encode(passport);
		String authKey = utils.getMD5(passport + time + kingsoftSecretKey);
		String smsCodeUrlFmt = ctx.getString(R.string.sms_code_url_fmt);
		String smsCodeUrl = String.format(smsCodeUrlFmt, time, authKey,
				mPassport);

		return safe_call(smsCodeUrl);
	}

	/* 绑定 */
	public JSONObject bind(Context ctx, String passport, String sn,
			String otp, String smsCode, String bind_type) {
		String time = getCurrentTimestamp();
		String mPassport = URLEncoder.encode(passport);
		// Hash order is bind_type, passport, smsCode, sn, otp, time, secret, while the URL
		// arguments follow the pattern order time, authKey, passport, smsCode, sn, otp, bind_type.
		// The two orders are independent, so edit each one separately.
		String authKey = utils.getMD5(bind_type + passport + smsCode + sn
				+ otp + time + kingsoftSecretKey);
		String bindUrlFmt = ctx.getString(R.string.bind_url_fmt);
		String bindUrl = String.format(bindUrlFmt, time, authKey, mPassport,
				smsCode, sn, otp, bind_type);

		return safe_call(bindUrl);
	}

	/* 解绑 */
	public JSONObject unbind(Context ctx, String passport, String sn,
			String otp, String smsCode) {
		String time = getCurrentTimestamp();
		// Same order as bind without bind_type at the front.
		String authKey = utils.getMD5(passport + smsCode + sn + otp + time
				+ kingsoftSecretKey);
		String unbindUrlFmt = ctx.getString(R.string.unbind_url_fmt);
		String unbindUrl = String.format(unbindUrlFmt, time, authKey,
				URLEncoder.encode(passport), smsCode, sn, otp);

		return safe_call(unbindUrl);
	}

	/* 通过sn查用户 */
	public JSONObject queryUserBySn(Context ctx, String sn) {
		String time = getCurrentTimestamp();
		String authKey = utils.getMD5(sn + time + kingsoftSecretKey);
		String queryBindingUrlFmt = ctx.getString(R.string.query_sn_url_fmt);
		// Unlike passport, sn is placed into the URL without encoding.
		String queryBindingUrl = String.format(queryBindingUrlFmt, time,
				authKey, sn);

		return safe_call(queryBindingUrl);
	}

	/* 通过用户查sn */
	public JSONObject querySnByUser(Context ctx, String passport) {
		String time = getCurrentTimestamp();
		String authKey = utils.getMD5(passport + time + kingsoftSecretKey);
		String mPassport = URLEncoder.encode(passport);
		String queryUserUrlFmt = ctx.getString(R.string.query_user_url_fmt);
		String queryUserUrl = String.format(queryUserUrlFmt, time, authKey,
				mPassport);

		return safe_call(queryUserUrl);
	}

	// 按 sn 和 otp 请求签名码
	public JSONObject getSignCode(Context ctx, String sn, String otp) {
		String getSignCodeFmt = ctx.getString(R.string.get_signcode);
		// Only sn and otp are formatted in; there is no timestamp or digest.
		String getSignCodeStr = String.format(getSignCodeFmt, sn, otp);
		return safe_call(getSignCodeStr);
	}
	
	// 获取授权码
	public JSONObject getAuthCode(Context ctx) {
		// The resource string is used directly as the URL.
		String getAuthCodeStr = ctx.getString(R.string.get_authcode);
		return safe_call(getAuthCodeStr);
	}
}
