/*
 * Downloads an OTP key from the server with an authorization code, on top of NetworkKeyExchanger.
 * The query carries the URL-encoded code and, when a one-time cipher key exists, that key
 * RSA-encrypted with the server public key and hex-encoded. The server's OK reply is hex, is
 * decrypted with the same one-time key and is saved under the given name. Server error text is
 * mapped to a display message by nearest match.
 */
package com.midenix.android.cat;

import android.content.Context;
import android.util.Log;

import com.prirelix.android.token.NetworkKeyExchangerBase;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;

import org.spongycastle.crypto.params.KeyParameter;

public class DownloadKeyWorker extends NetworkKeyExchanger
{
    private static final String TAG = "DownloadKeyWorker";
    public DownloadKeyWorker(Context context, String authorization_code,
	    NetworkKeyExchangerBase.KeyExchangeEventListener event_listener)
    {
	super(context, authorization_code, event_listener);
    }

    protected void displaySvrError(String result_str)
    {
	String pool_msg_array[] = m_res.getStringArray(R.array.service_msg_array);
	String disp_msg_array[] = m_res.getStringArray(R.array.display_msg_array);

	String nearest_msg = MsgTranslator.findNearest(result_str, pool_msg_array);
	// findNearest yields "-1" when nothing matches; otherwise the matched entry's index in
	// service_msg_array picks the message at the same index in display_msg_array, so the two
	// arrays must line up.
	String disp_msg = "-1".equals(nearest_msg) ? //
	m_res.getString(R.string.unrecognized_msg)
		: disp_msg_array[Arrays.asList(pool_msg_array).indexOf(
			nearest_msg)];

	m_event_listener.onErrorMessage(disp_msg);
    }

    protected String getUrlSubPath()
    {
	return "/";
    }

    protected String get_query_string() throws IOException
    {
	// A null auth code leaves the code part empty; the one-argument URLEncoder.encode uses the
	// platform default charset.
	String code_str = m_auth_code == null ? "" : "code/" + URLEncoder.encode(m_auth_code);
	
	StringBuffer sb = new StringBuffer();
	sb.append(code_str);

	byte[] c = get_one_time_cipher_key();
	if (c != null)
	{
	    byte[] c2 = utils.RSA_Encrypt(m_hex_svr_pub_key, c);
	    sb.append("&x=" + utils.HexAsc(c2));
	}
	return sb.toString();
    }

    @Override
    protected boolean handleOkServerResponse(String msg, String name)
    {
	// Without a one-time cipher key, the decoded hex bytes are saved as the key; a failed
	// decryption reports an error and returns false without saving.
	byte[] encrypted_key = utils.HexAscToBytes(msg);
	byte[] c = get_one_time_cipher_key();
	byte[] key;
	if (c != null)
	{
	    key = utils.Old_DecryptBytes(new KeyParameter(c), encrypted_key);
	    if (key == null)
	    {
		Log.e(TAG, "cannot decrypt the key from server.");
		String err_msg = m_res.getString(R.string.failed_to_decrypt_server_response_key);
		m_event_listener.onErrorMessage(err_msg);
		return false;
	    }
	}
	else
	{
	    key = encrypted_key;
	}
	saveKeyIfNonNull(name, key);

	return true;
    }
}
