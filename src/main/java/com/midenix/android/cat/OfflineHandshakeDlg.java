/*
 * Runs an offline Diffie-Hellman key agreement inside a new-key dialog. The constructor finds the
 * views and calls generate_my_num, which builds a key pair from resource parameters and shows the
 * phone's public value. Each edit to either server field re-validates both fields and toggles the
 * OK button. On OK, do_key_agreement joins the two server fields into one number, computes the
 * shared secret with the stored private key, hashes it through fixup_dh_agree and saves the result
 * through KeyStore before dismissing.
 */
package com.midenix.android.cat;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prirelix.android.token.KeyStore;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.agreement.DHBasicAgreement;
import org.spongycastle.crypto.generators.DHBasicKeyPairGenerator;
import org.spongycastle.crypto.params.DHKeyGenerationParameters;
import org.spongycastle.crypto.params.DHParameters;
import org.spongycastle.crypto.params.DHPrivateKeyParameters;
import org.spongycastle.crypto.params.DHPublicKeyParameters;

/*
 * Offline key agreement: the phone shows its DH public value, the user enters
 * the server's public value in two parts, and the shared secret is turned into
 * the new key.
 */
public class OfflineHandshakeDlg extends MakeNewKeyDialog implements TextWatcher, View.OnClickListener {
	private static final String TAG = "OfflineHandshakeDlg";

	/**
	 * Both server fields must hold digits only; their trimmed text is joined, first then second,
	 * to form the server's public value.
	 */
	EditText m_svr_num1;
	EditText m_svr_num2;
	TextView m_my_nums;
	private View m_btn_ok;
	
	/**
	 * Lazily filled by get_KA_Params and reused afterwards; stays null if the resource strings
	 * fail to parse.
	 */
	DHParameters dh_params = null;
	/**
	 * Set by generate_my_num and used by do_key_agreement, so the agreement relies on the pair
	 * made when the dialog was built.
	 */
	DHPrivateKeyParameters dh_private_key = null;
	DHPublicKeyParameters dh_public_key = null;
	
	public OfflineHandshakeDlg(Context context, MakeNewKeyInterface.NewKeyEventListener nke_listener) {
		super(context, nke_listener);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.offline_handshake_dialog);
		
		m_btn_ok = findViewById(android.R.id.button1);
		// Each missing view dismisses the dialog and returns early, so generate_my_num runs only
		// once every view has been found.
		if (m_btn_ok == null) {
			Log.e(TAG, "cannot find OK button.");
			Toast.makeText(getContext(), "cannot find OK button", Toast.LENGTH_SHORT).show();
			dismiss();
			return;
		}
		m_btn_ok.setOnClickListener(this);
		// OK stays disabled until afterTextChanged finds two valid numbers.
		m_btn_ok.setClickable(false);
		m_btn_ok.setEnabled(false);
		
		m_svr_num1 = (EditText)findViewById(R.id.svr_handshake_num1);
		if (m_svr_num1 == null) {
			Log.e(TAG, "cannot find R.id.svr_handshake_num1.");
			Toast.makeText(getContext(), "cannot find R.id.svr_handshake_num1.", Toast.LENGTH_SHORT).show();
			dismiss();
			return;
		}
		m_svr_num1.addTextChangedListener(this);
		
		m_svr_num2 = (EditText)findViewById(R.id.svr_handshake_num2);
		if (m_svr_num2 == null) {
			Log.e(TAG, "cannot find R.id.svr_handshake_num2.");
			Toast.makeText(getContext(), "cannot find R.id.svr_handshake_num2.", Toast.LENGTH_SHORT).show();
			dismiss();
			return;
		}
		m_svr_num2.addTextChangedListener(this);
		
		m_my_nums = (TextView)findViewById(R.id.mobile_handshake_num);
		if (m_my_nums == null) {
			Log.e(TAG, "cannot find R.id.mobile_handshake_num.");
			Toast.makeText(getContext(), "cannot find R.id.mobile_handshake_num.", Toast.LENGTH_SHORT).show();
			dismiss();
			return;
		}
		
		generate_my_num();
	}
	
	/**
	 * Accepts only unsigned digit strings that fit in a long after trimming: "0042" passes, while
	 * "-5", "+5", "" and "12 34" are rejected.
	 */
	static boolean parse_edittext_num(EditText et) {
		String txt = et.getEditableText().toString().trim();
		if (txt.length() == 0) return false;
		if (txt.charAt(0) == '+' || txt.charAt(0) == '-') return false;
		boolean result = false;
		try {
			Long.parseLong(txt);
			result = true;
		} catch(NumberFormatException e) {
		}
		return result;
	} 
	
	boolean check_svr_numbers() {
		return (
				parse_edittext_num(m_svr_num1) &&
				parse_edittext_num(m_svr_num2)
				);
	}
	
	void make_new_key(long [] svr_nums) {
	}

	DHParameters get_KA_Params() {
		if (dh_params == null) {
			Context ctx = getContext();
			Resources res = ctx.getResources();
			try {
				String ka_g = res.getString(R.string.ka_g);
				String ka_p = res.getString(R.string.ka_p);
				int ka_size = res.getInteger(R.integer.ka_size);
				// In the library's DHParameters, the first argument is the prime and the second
				// the generator; the last sets the private value length to ka_size - 1 bits.
				dh_params = new DHParameters(
						new BigInteger(ka_p),
						new BigInteger(ka_g),
						null,
						ka_size - 1
						);
			} catch (NumberFormatException e) {
				// Leaves dh_params null, so callers must check the return value.
				Log.e(TAG, "cannot parse resource string to integer.", e);
			}
		}
		return dh_params;						
	}
	
	private void generate_my_num() {
		DHParameters dh_p = get_KA_Params();
		if (dh_p == null) {
			Toast.makeText(getContext(), "resource data error.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		DHBasicKeyPairGenerator keygen = new DHBasicKeyPairGenerator();
		SecureRandom rnd = new SecureRandom();
		keygen.init(new DHKeyGenerationParameters(rnd, dh_p));
		
		AsymmetricCipherKeyPair keypair = keygen.generateKeyPair();
		
		dh_public_key = (DHPublicKeyParameters)keypair.getPublic();
		dh_private_key = (DHPrivateKeyParameters)keypair.getPrivate();
		
		BigInteger b = dh_public_key.getY();
		
		// show the public value in groups of four digits
		String en = b.toString();
		// The capacity allows one space per four digits, e.g. "1234567890" is shown as "1234 5678
		// 90".
		StringBuffer sb = new StringBuffer(en.length() + en.length()/4);
		for (int i = 0; i < en.length(); i++) {
			if (i > 0 && i % 4 == 0) {
				sb.append(' ');
			}
			sb.append(en.charAt(i));
		}
		
		m_my_nums.setText(sb.toString());
	}
	
	// key = MD5(secret + server value) followed by MD5(secret + own public value)
	private byte[] fixup_dh_agree(byte[] key, String spub)
	{
		try {
			byte [] seed2 = dh_public_key.getY().toString().getBytes("utf-8");
			MessageDigest md1 = MessageDigest.getInstance("MD5");
			MessageDigest md2 = MessageDigest.getInstance("MD5");
			
			md1.update(key);
			md1.update(spub.getBytes("utf-8"));
			byte [] result1 = md1.digest();
			
			md2.update(key);
			md2.update(seed2);
			byte [] result2 = md2.digest();
			
			// Each MD5 digest is 16 bytes, so the key is 32 bytes.
			byte [] result = new byte[ result1.length + result2.length ];
			int i;
			for (i = 0; i < result1.length; i++) result[i] = result1[i];
			for (i = 0; i < result2.length; i++) result[result1.length + i] = result2[i];
			return result;
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "cannot generate key when offline agreement.", e);
			// Either failure returns null instead of a key.
			return null;
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "cannot encode string as UTF-8.", e);
			return null;
		}
	}
	
	void do_key_agreement() {
		String txt1 = m_svr_num1.getEditableText().toString().trim();
		String txt2 = m_svr_num2.getEditableText().toString().trim();
		// Plain concatenation, so "123" and "456" give the value 123456; the same string is also
		// hashed later by fixup_dh_agree.
		String keystr = txt1 + txt2;
		BigInteger svr_pb = new BigInteger(keystr);
		
		DHParameters dh_p = get_KA_Params();

		DHBasicAgreement agreement = new DHBasicAgreement();
		agreement.init(dh_private_key);
		BigInteger key = agreement.calculateAgreement(new DHPublicKeyParameters(svr_pb, dh_p));
		// This is the BigInteger two's-complement encoding, which can begin with a zero sign byte;
		// those exact bytes feed both hashes.
		byte [] key_data = key.toByteArray();
		
		key_data = fixup_dh_agree(key_data, keystr);
		
		KeyStore ks = new KeyStore(getContext(), new KeyStoreEventsDefault(getContext()));
		long key_id = ks.storeNewKey(DefaultOTPPropsImpl.get(), null, key_data);
		// A key_id of -1 skips the success report, but notifyNewKeyDone and dismiss run either
		// way.
		if (key_id != -1) {
			markNewKeySuccessAndReport(key_id, null);
		}
		notifyNewKeyDone();
		dismiss();
	}

	@Override
	public void onClick(View v) {
		if (m_btn_ok.getId() == v.getId()) {
			// The fields are checked again on click; if they no longer pass, the button is
			// disabled instead of starting the agreement.
			boolean can_go = check_svr_numbers();
			if (can_go) {
				do_key_agreement();
			} else {
				m_btn_ok.setClickable(can_go);
				m_btn_ok.setEnabled(can_go);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after an edit to either field, because both fields register this dialog as their
		// watcher.
		boolean can_go = check_svr_numbers();
		m_btn_ok.setClickable(can_go);
		m_btn_ok.setEnabled(can_go);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
