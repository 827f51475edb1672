/*
 * Dialog that asks for a key password, with a checkbox that switches between masked and plain
 * characters. The masking method the password box starts with is saved in onCreate, so unchecking
 * the box brings back exactly that masking. Pressing OK stores the text untrimmed and dismisses
 * the dialog. onStart clears the box and the stored password, so getPassword returns null unless
 * OK was pressed during the current showing.
 */
package com.midenix.android.cat;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

public class InputKeyPasswordDlg extends Dialog implements View.OnClickListener {
	TextView m_pwd_textview = null;
	/**
	 * Saved from the password box in onCreate; a null transformation shows plain text.
	 */
	TransformationMethod m_pwd_trans_method = null;
	String m_password = null;
	int m_btn_ok_id = android.R.id.button1;
	int m_show_char_checkbox_id = android.R.id.checkbox;
	int m_pwd_view_id = R.id.key_password;
	private final static String TAG = "InputKeyPasswordDlg";

	public InputKeyPasswordDlg(Context context) {
		super(context);
	}

	@Override
	public void onClick(View v) {
		// Checks for null before reading ids; an OK press with no password box still dismisses the
		// dialog, leaving the password null.
		if (v != null && v.getId() == m_btn_ok_id) {
			if (m_pwd_textview != null) {
				// Stored without trimming, so leading and trailing spaces are kept as part of the
				// password.
				m_password = m_pwd_textview.getEditableText().toString();
			}
			this.dismiss();
		} else if (v != null && v.getId() == m_show_char_checkbox_id) {
			// The cast is safe because only the view with the checkbox id reaches this branch.
			CheckBox chkbox = (CheckBox) v;
			if (chkbox.isChecked()) {
				if (m_pwd_textview != null) {
					m_pwd_textview.setTransformationMethod(null);
				}
			} else {
				if (m_pwd_textview != null) {
					m_pwd_textview.setTransformationMethod(m_pwd_trans_method);
				}
			}
		}
	}

	/**
	 * @return the m_password
	 */
	public String getPassword() {
		return m_password;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.input_key_password);

		View btnOK = findViewById(m_btn_ok_id);
		if (btnOK != null) {
			btnOK.setOnClickListener(this);
		} else {
			// Missing views are only logged and the dialog stays open; the null checks in onClick
			// and onStart let it keep working without them.
			Log.e(TAG, "cannot find OK button.");
		}

		View checkbox = findViewById(m_show_char_checkbox_id);
		if (checkbox != null) {
			checkbox.setOnClickListener(this);
		} else {
			Log.e(TAG, "cannot find show-chars checkbox.");
		}

		m_pwd_textview = (TextView) findViewById(m_pwd_view_id);
		if (m_pwd_textview != null) {
			m_pwd_trans_method = m_pwd_textview.getTransformationMethod();
		} else {
			Log.e(TAG, "cannot find password textview.");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		m_password = null;
		if (m_pwd_textview != null) {
			m_pwd_textview.setText("");
		}
	}
}
