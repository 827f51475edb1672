/*
 * Builds the signed entry into the web account page. getAuthCodeAndSetCookies fetches an auth code
 * over HTTP and copies the client's cookies into the WebView CookieManager. get_sign_code returns
 * a cached sign code, or obtains one from the server using the key's name and current OTP and then
 * caches it. get_ssid mixes the passport, sign code and auth code into an ssid, and
 * getWebAccountUrl inserts that ssid into the account page URL format. get_ssid asserts that both
 * codes are non-null, so both fetches must have succeeded first.
 */
package com.midenix.android.cat;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.prirelix.android.token.AppSettings;
import com.prirelix.android.token.OTPKey;
import com.prirelix.android.token.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import junit.framework.Assert;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class UserWebManager {

    public final static int ACCOUNT_WEB_OPT_FAILED = 0;
    public final static int ACCOUNT_WEB_OPT_SUCCESSED = 1;
    public final static int ACCOUNT_WEB_PARAM_ERROR = 101;
    public final static int ACCOUNT_WEB_UNKNOWN_ERROR = 500;

    public final static String TAG = "UserWebManager";

    /**
     * @return null or auth code
     */
    public static String tryToGetAuthCodeFromString(String json_str) {
        // Only a retcode of exactly 1 yields the authcode field; any other code, unparsable text
        // or missing field returns null after logging.
        String auth_code = null;
        try {
            JSONObject auth_code_json = new JSONObject(json_str);
            int ret = auth_code_json.getInt("retcode");

            if (ACCOUNT_WEB_OPT_SUCCESSED != ret) {
                Log.e(TAG, "get auth code failed! error code: " + ret);
            } else {
                auth_code = auth_code_json.getString("authcode");
            }
        } catch (JSONException e) {
            Log.e(TAG, "get auth code json occurred exception", e);
        }

        return auth_code;
    }

    /**
     * @return null or sign_code
     */
    public static String get_sign_code(Context ctx) {
        // A cached sign code skips everything else, so the OTP and the network request happen only
        // until one fetch succeeds and is cached.
        String sign_code = AppSettings.getSignCode(ctx);

        if (sign_code != null) {
            return sign_code;
        } else {
            String otp, sn;
            OTPKey key = utils.getOTPKey(ctx,
                    new KeyStoreEventsDefault(ctx), DefaultOTPPropsImpl.get());
            sn = key.getName("");
            otp = null;
            try {
                otp = key.makeOTP(null, OTPKey.effectiveCurrentOTPTime(ctx), null);
            } catch (OTPKey.NeedDecrypt needDecrypt) {
                needDecrypt.printStackTrace();
            } catch (OTPKey.NeedChallenge needChallenge) {
                needChallenge.printStackTrace();
            } catch (OTPKey.ChallengeNotNeeded challengeNotNeeded) {
                challengeNotNeeded.printStackTrace();
            }

            // Any of the three OTPKey exceptions leaves otp null and returns here without
            // contacting the server.
            if (null == otp) {
                Log.e(TAG, "get sign code , get otp failed");
                return null;
            }

            JSONObject sign_code_json;
            KingsoftHttpCaller kc = new KingsoftHttpCaller();
            try {
                sign_code_json = kc.getSignCode(ctx, sn, otp);
                if (sign_code_json == null) {
                    Log.e(TAG, "get auth code failed! sign_code_json is null, maybe connection error");
                    return null;
                }

                int ret = sign_code_json.getInt("retcode");
                // A retcode other than 1 leaves sign_code at the null read from AppSettings, so
                // nothing is cached and null is returned.
                if (ACCOUNT_WEB_OPT_SUCCESSED != ret) {
                    Log.e(TAG, "get sign code failed! error code: " + ret);
                } else {
                    sign_code = sign_code_json.getString("signcode");
                    AppSettings.setSignCode(ctx, sign_code);
                }
            } catch (JSONException e) {
                Log.e(TAG, "get sign code json occurred exception", e);
            }

            return sign_code;
        }

    }

    /** * get ssid */
    /* 第1步：按 "sn=...&acc=..." 的格式拼接 sign_code 和 passport */
    /* 第2步：对 auth_code 进行SHA1散列 */
    /* 第3步：对第2步的结果进行md5哈希，得到SSKEY */
    /* 第4步：将第1步的参数与SSKEY按位异或，转成十六进制后再进行Base64编码 */
    public static String get_ssid(String passport, String sign_code, String auth_code, String encoding) {
        // assertNotNull throws AssertionFailedError when either code is null.
        Assert.assertNotNull(sign_code);
        Assert.assertNotNull(auth_code);

        String param_fmt = "sn=%1$s&acc=%2$s";
        String param = String.format(param_fmt, sign_code, passport);

        String sha1_sskey = utils.getSHA1(auth_code);

        String sskey = com.midenix.android.cat.utils.getMD5(sha1_sskey, encoding);

        byte[] sskey_bytes = new byte[0];
        byte[] param_bytes = new byte[0];
        try {
            // If the encoding is unsupported, both arrays stay empty, the XOR loop runs zero times
            // and the hex text is empty.
            sskey_bytes = sskey.getBytes(encoding);
            param_bytes = param.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "get_ssid UnsupportedEncodingException", e);
        }

        int param_length = param_bytes.length;
        int sskey_length = sskey_bytes.length;
        StringBuilder sb = new StringBuilder();
        // Each byte of "sn=<sign code>&acc=<passport>" is XORed with key byte i % sskey_length, so
        // with a 4-byte key, byte 5 reuses key byte 1. Each result is printed as uppercase hex;
        // for example, 's' (0x73) ^ '0' (0x30) = 0x43 gives "43".
        for (int i = 0; i < param_length; i++) {
            sb.append(String.format("%02X", param_bytes[i] ^ sskey_bytes[i % sskey_length]));
        }
        Log.d(TAG, "before encode, length: " + sb.length());
        // The hex text goes through HexAscToBytes, and the resulting bytes are Base64-encoded to
        // form the ssid.
        byte[] decode_byte = com.midenix.android.cat.utils.HexAscToBytes(sb.toString());
        String ssid = utils.encodeBase64(decode_byte);

        return ssid;
    }

    public static String getWebAccountUrl(Context ctx, String ssid) {
        Assert.assertNotNull(ssid);

        // The account_manage_page resource is a format string whose placeholder receives the ssid.
        String url_fmt = ctx.getString(R.string.account_manage_page);
        String url = String.format(url_fmt, ssid);

        return url;
    }

    public static String getAuthCodeAndSetCookies(Context ctx) {
        String authcode = null;
        HttpUriRequest http_request = new HttpGet(ctx.getString(R.string.get_authcode));
        DefaultHttpClient http_client = new DefaultHttpClient();
        InputStream input = null;
        StringBuilder sb = new StringBuilder();
        String content = null;
        try {
            // A blocking request on the calling thread, so callers must run it off the main
            // thread.
            HttpResponse http_response = http_client.execute(http_request);
            HttpEntity http_entity = http_response.getEntity();
            input = http_entity.getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(input));
            String line;
            while ((line = br.readLine()) != null) {
                // Lines are joined without separators, which does not affect JSON parsing.
                sb.append(line);
            }
            content = sb.toString();
            authcode = tryToGetAuthCodeFromString(content);
            // Cookies are copied even when the reply has no auth code, as long as the read
            // succeeded.
            syncCookies(ctx.getString(R.string.base_domain), http_client);
        } catch (IOException e) {
            authcode = null;
            Log.e(TAG, "get_authcode connect failed", e);
        } finally {
            com.midenix.android.cat.utils.SafeClose(input);
            http_client.getConnectionManager().shutdown();
        }

        return authcode;
    }

    public static void syncCookies(String domain, DefaultHttpClient http_client) {

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String co = cookieManager.getCookie(domain);
        if (co != null) {
            Log.e(TAG, "existing cookies found for domain");
        }
        List<Cookie> cookies = http_client.getCookieStore().getCookies();
        for (Cookie cookie : cookies) {
            // Each cookie is rebuilt as a header-style string that keeps its own domain and path,
            // and is set under the given domain.
            String setCookie = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain() + "; path=" + cookie.getPath();
            cookieManager.setCookie(domain, setCookie);
        }

        // CookieSyncManager.getInstance requires createInstance to have been called earlier in the
        // process, or it throws IllegalStateException.
        CookieSyncManager.getInstance().sync();
    }
}
