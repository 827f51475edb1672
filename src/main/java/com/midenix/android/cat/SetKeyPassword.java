/*
 * Lets the user set or clear a password on the key passed in the launching intent. onCreate wires
 * the OK and Cancel buttons and both password fields as listeners to this screen, onStart loads
 * the key, and each text change re-checks that the two fields match before OK is enabled. OK
 * encrypts the key with the first field's text, and Cancel just closes. m_key is set only in
 * onStart, so OK depends on onStart having run first.
 */
package com.midenix.android.cat;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.prirelix.android.token.OTPKey;

public class SetKeyPassword extends Activity implements View.OnClickListener, TextWatcher {

    private static final String TAG = "SetKeyPassword";
    
    /**
     * Null until onStart finds a key; if none is found the screen finishes instead of setting it.
     */
    OTPKey m_key;
    
    View m_ok_btn;
    
    /**
     * Only the first field's text becomes the password; the second field serves only to confirm
     * it.
     */
    EditText m_password_view, m_password_view2;
    
    /**
     * An empty password counts as clearing the key's password, so a successful call shows a
     * different message. On NeedDecrypt or EncryptError the failure is shown and the screen stays
     * open.
     */
    final void encrypt_the_key_and_finish() {
        String pwd = m_password_view.getEditableText().toString();
        try {
            int msg_id;
            // A false return still shows a toast and finishes the screen, unlike the two
            // exceptions below.
            if (m_key.encryptByPassword(this, new KeyStoreEventsDefault(this), pwd)) {
                if (pwd.length() > 0) {
                    msg_id = R.string.encrypt_key_successfully;
                }
                else {
                    msg_id = R.string.clear_key_password_successfully;
                }
            }
            else {
                msg_id = R.string.failed_to_encrypt_key;
            }
            Toast.makeText(this, msg_id, Toast.LENGTH_SHORT).show();
            finish();
        } catch (OTPKey.NeedDecrypt e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.failed_to_encrypt_key, Toast.LENGTH_SHORT).show();
        } catch (OTPKey.EncryptError e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.failed_to_encrypt_key, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // OK and Cancel use the platform ids button1 and button2 looked up in onCreate; clicks
        // from any other view do nothing.
        if (v != null && v.getId() == android.R.id.button1) {
            encrypt_the_key_and_finish();
        }
        else if (v != null && v.getId() == android.R.id.button2) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_key_password);
        
        m_ok_btn = findViewById(android.R.id.button1);
        if (m_ok_btn != null) {
            m_ok_btn.setOnClickListener(this);
        }
        else {
            Log.e(TAG, "cannot find OK button.");
        }
        View btnCancel = findViewById(android.R.id.button2);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(this);
        }
        else {
            Log.e(TAG, "cannot find Cancel button.");
        }
        m_password_view = (EditText)findViewById(R.id.key_password);
        if (m_password_view != null) {
            m_password_view.addTextChangedListener(this);
        }
        m_password_view2 = (EditText)findViewById(R.id.key_password2);
        if (m_password_view2 != null) {
            m_password_view2.addTextChangedListener(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart(); 
        // Looked up on every start, not once in onCreate.
        OTPKey key = MyIntent.getOTPKeyFromIntent(this);
        if (key == null) {
            Log.w(TAG, "cannot show details of key, because it does not exist.");
            finish();
            return;
        }
        m_key = key;
        // Sets OK's initial state; with both fields empty they match, so OK starts enabled.
        onPasswordInput();
    }

    // validate password : i.e. whether they are equal for each key input
    void onPasswordInput() {
        boolean can_save = true;
        // If either field is missing the check is skipped and OK stays enabled. Example: "ab"
        // against "a" disables OK, while two empty fields enable it and lead to clearing the
        // password.
        if (m_password_view != null && m_password_view2 != null 
                && !m_password_view.getEditableText().toString().equals(m_password_view2.getEditableText().toString())) {
            can_save = false;
        }
        if (m_ok_btn != null) {
            // Both flags are set so the button neither reacts nor looks active while the fields
            // differ.
            m_ok_btn.setClickable(can_save);
            m_ok_btn.setEnabled(can_save);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only this hook re-validates; the two below are required by TextWatcher and left empty.
        onPasswordInput();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
