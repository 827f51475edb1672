/*
 * Dialog that asks for a challenge string and hands it back as UTF-8 bytes. OK is enabled only
 * while the trimmed input is non-empty. Pressing OK stores the trimmed text and dismisses the
 * dialog, while Cancel dismisses it and leaves the stored value null. onStart clears both the box
 * and the stored value, so getChallenge returns null until OK has been pressed during the current
 * showing.
 */
package com.midenix.android.cat;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

public class EnterChallengeDlg extends Dialog implements View.OnClickListener,
		TextWatcher {
	/**
	 * The buttons are looked up by the platform ids button1 and button2, so the layout has to use
	 * those ids.
	 */
	int m_btn_ok_id = android.R.id.button1;
	View m_btn_ok;
	int m_btn_cancel_id = android.R.id.button2;
	View m_btn_cancel;
	TextView m_challenge_textview;

	String m_challenge;
	final static String TAG = "EnterChallengeDlg";

	EnterChallengeDlg(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.input_challenge_code);

		View btnOK = findViewById(m_btn_ok_id);
		View btnCancel = findViewById(m_btn_cancel_id);
		if (btnOK != null) {
			btnOK.setOnClickListener(this);
			// OK stays disabled until afterTextChanged sees non-blank text.
			btnOK.setClickable(false);
			btnOK.setEnabled(false);
			m_btn_ok = btnOK;

			btnCancel.setOnClickListener(this);
			btnCancel.setClickable(true);
			btnCancel.setEnabled(true);
			m_btn_cancel = btnCancel;

			m_challenge_textview = (TextView) findViewById(R.id.challenge_edittext);

			if (m_challenge_textview == null) {
				Log.e(TAG, "R.id.challenge_edittext not found.");
				// Closes the dialog when the challenge box is missing, leaving the challenge null.
				this.dismiss();
			} else {
				m_challenge_textview.addTextChangedListener(this);
			}
		} else {
			Log.e(TAG, "cannot find OK button.");
			this.dismiss();
		}
	}

	/**
	 * @return the challenge as UTF-8 bytes, or null if none was entered
	 */
	public byte[] getChallenge() {
		byte[] challenge_bytes = null;
		if (m_challenge != null) {
			try {
				// UTF-8 is a charset that every Java platform has to support, so the empty catch
				// below is not expected to run; if it did, the method would return null.
				challenge_bytes = m_challenge.getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		return challenge_bytes;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (m_challenge_textview != null)
			m_challenge_textview.setText("");
		m_challenge = null;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == m_btn_ok_id) {
			// Stores the trimmed text; for example, " 1234 " becomes "1234".
			m_challenge = m_challenge_textview.getEditableText().toString()
					.trim();
			dismiss();
		} else if (v.getId() == m_btn_cancel_id) {
			dismiss();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		boolean data_ready = m_challenge_textview.getEditableText().toString()
				.trim().length() > 0;
		if (m_btn_ok != null) {
			m_btn_ok.setClickable(data_ready);
			m_btn_ok.setEnabled(data_ready);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
