/*
 * Lets the user rename one stored key. onCreate finds the views and attaches this activity as
 * click listener and text watcher. onStart, which runs each time the activity becomes visible,
 * loads the key from the intent and refills the name field. The first button is enabled only while
 * the trimmed text is non-empty. Clicking it stores the trimmed name, and the activity closes only
 * if the store succeeds.
 */
package com.midenix.android.cat;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.prirelix.android.token.OTPKey;

public class SetTokenName extends Activity implements View.OnClickListener, TextWatcher {
    private final static String TAG = "SetTokenName";

    Button      m_ok_btn;
    EditText    m_key_name_edittext;
    TextView    m_key_id_textview;

    /**
     * This is loaded in onStart, not onCreate, so it stays null until onStart has run.
     */
    OTPKey m_key;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.set_token_name);

        Button ok_btn = (Button) findViewById(android.R.id.button1); // the positive button
        if (ok_btn ==null) {
            Log.e(TAG, "cannot find the view by id android.R.id.button1 .");
            finish();
            return;
        }
        else {
            m_ok_btn = ok_btn;
            ok_btn.setOnClickListener(this);
        }

        m_key_id_textview = (TextView)findViewById(R.id.key_id_textview);
        if (m_key_id_textview ==null) {
            Log.e(TAG, "cannot find the view by id R.id.key_id_textview .");
            finish();
            return;
        }

        m_key_name_edittext = (EditText)findViewById(R.id.key_name_edittext);
        if (m_key_name_edittext ==null) {
            Log.e(TAG, "cannot find the view by id R.id.key_name_edittext .");
            finish();
            return;
        }
        m_key_name_edittext.addTextChangedListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The key is reloaded on every start, so returning to the activity discards unsaved edits
        // and shows the stored name again.
        OTPKey key = MyIntent.getOTPKeyFromIntent(this);
        if (key==null) {
            Log.w(TAG, "cannot show details of key, because it does not exist.");
            finish();
            return;
        }
        m_key = key;
        
        m_key_id_textview.setText(Long.toString(m_key.getId()));
        
        String key_name= m_key.getRealName();
        // A key with no name shows an empty field, which keeps the OK button disabled.
        if (key_name==null)
            key_name= "";
        m_key_name_edittext.setText(key_name);
        
        // Selecting the whole text lets the first keystroke replace the old name.
        m_key_name_edittext.selectAll();
        update_ui();
    }

    /**
     * The button is enabled only for a name that is non-blank after trimming. For example, "  "
     * trims to length 0 and disables it, while " a " trims to "a" and enables it.
     */
    void update_ui() {
        boolean       can_click= false;

        String  key_name= m_key_name_edittext.getEditableText().toString().trim();
        if (key_name.length()>0)
            can_click= true;

        m_ok_btn.setEnabled(can_click);
        m_ok_btn.setClickable(can_click);
    }
    
	@Override
	public void onClick(View v) {
	    if (v.getId()==m_ok_btn.getId()) {
	        // The name is trimmed before it is stored, so " Bob " is saved as "Bob".
	        String  key_name= m_key_name_edittext.getEditableText().toString().trim();
	        if (key_name.length()>0) {	            
	            // The activity closes only when the name was stored; a database error is
	            // reported by KeyStoreEventsDefault.
	            if (m_key.updateName(this, new KeyStoreEventsDefault(this), key_name))
	                finish();
	        }
	    }
	}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
    @Override
    public void afterTextChanged(Editable s) {
        // This runs after every edit, including the setText in onStart, so the button state always
        // follows the field's current text.
        update_ui();
    }
    
}
