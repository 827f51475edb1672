/*
 * Lets the user view and change the one-time-password options of one stored key: challenge mode,
 * password length, time slice and character set. onCreate loads the key named by the launching
 * intent, fills a checkbox and three spinners from it, and makes this activity the click listener
 * of two buttons. Each spinner shows labels from one resource array, and its selection is mapped
 * to and from a parallel values array by position. The first button writes the chosen values back
 * through the key and closes the activity. The second only resets the controls to the app-wide
 * defaults.
 */
package com.midenix.android.cat;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prirelix.android.token.OTPKey;

public class SetOTPOptions extends Activity implements View.OnClickListener {
	
	final static String TAG = "SetOTPOptions";
	
	/**
	 * The key being edited. It is set once in onCreate and read by the id label, the initial
	 * selections and save_key_options.
	 */
	OTPKey m_key;

    CheckBox m_cha_mode_checkbox;
    Spinner m_otp_len_spinner;
    /**
     * Each adapter holds only display labels. The value a label stands for sits at the same index
     * in the matching *_values array.
     */
    ArrayAdapter<CharSequence> m_otp_len_adapter;
    Spinner m_otp_slice_spinner;
    ArrayAdapter<CharSequence> m_otp_slice_adapter;
    Spinner m_otp_chars_spinner;
    ArrayAdapter<CharSequence> m_otp_chars_adapter;
    TextView m_key_id_textview;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no key there is nothing to show or save, so the activity closes before any layout
		// is set.
		OTPKey key = MyIntent.getOTPKeyFromIntent(this);
        if (key == null) {
            Log.w(TAG, "cannot show details of key, because it does not exist.");
            finish();
            return;
        }
        m_key = key;

		setContentView(R.layout.otp_options);

        m_key_id_textview = (TextView)findViewById(R.id.key_id_textview);
        // Every view lookup below finishes and returns when the view is missing, so later steps
        // never touch a null field.
        if (m_key_id_textview==null) {
            Log.e(TAG, "cannot find the view by id R.id.key_id_textview .");
            finish();
            return;
        }
        m_key_id_textview.setText(Long.toString(m_key.getId()));

        m_cha_mode_checkbox = (CheckBox)findViewById(R.id.otp_cha_checkbox);
        if (m_cha_mode_checkbox==null) {
            Log.e(TAG, "cannot find the view by id R.id.otp_cha_checkbox .");
            finish();
            return;
        }
        m_cha_mode_checkbox.setChecked( m_key.inChallengeMode() );

        m_otp_len_spinner = (Spinner)findViewById(R.id.otp_len_spinner);
        if (m_otp_len_spinner==null) {
            Log.e(TAG, "cannot find the view by id R.id.otp_len_spinner .");
            finish();
            return;
        }
        m_otp_len_adapter=
                ArrayAdapter.createFromResource(this, R.array.otp_len, android.R.layout.simple_spinner_item);
        m_otp_len_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_otp_len_spinner.setAdapter(m_otp_len_adapter);
        // This must come after setAdapter, because setSelection chooses among the adapter's items.
        // For example, if the key's length equals the third entry of otp_len_values, position 2 is
        // selected.
        setSelectOtpLen( m_key.getOtpLen() );

        m_otp_slice_spinner = (Spinner)findViewById(R.id.otp_slice_spinner);
        if (m_otp_slice_spinner==null) {
            Log.e(TAG, "cannot find the view by id R.id.otp_slice_spinner .");
            finish();
            return;
        }
        m_otp_slice_adapter=
                ArrayAdapter.createFromResource(this, R.array.otp_slice, android.R.layout.simple_spinner_item);
        m_otp_slice_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_otp_slice_spinner.setAdapter(m_otp_slice_adapter);
        setSelectTimeSlice( m_key.getTimeSlice() );

        m_otp_chars_spinner = (Spinner)findViewById(R.id.otp_chars_spinner);
        if (m_otp_chars_spinner==null) {
            Log.e(TAG, "cannot find the view by id R.id.otp_chars_spinner .");
            finish();
            return;
        }
        m_otp_chars_adapter=
                ArrayAdapter.createFromResource(this, R.array.otp_chars, android.R.layout.simple_spinner_item);
        m_otp_chars_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_otp_chars_spinner.setAdapter(m_otp_chars_adapter);
        setSelectOtpChars( m_key.getOtpChars() );

        Button btn = (Button)findViewById(android.R.id.button1); // the positive button
        if (btn==null) {
            Log.e(TAG, "cannot find the view by id android.R.id.button1 .");
            finish();
            return;
        }
        else
            btn.setOnClickListener(this);

        btn = (Button)findViewById(android.R.id.button2); // the negative button
        if (btn==null) {
            Log.e(TAG, "cannot find the view by id android.R.id.button2 .");
            finish();
            return;
        }
        else
            btn.setOnClickListener(this);

	}

    /**
     * The stored value is looked up in otp_chars_values, and the index found is used as a row of
     * the label array. Both arrays must therefore list their entries in the same order and count.
     */
    void setSelectOtpChars(String otp_chars) {
        String [] all_chars_values= getResources().getStringArray(R.array.otp_chars_values);
        int pos = utils.arrayIndexOf(all_chars_values, otp_chars);
        m_otp_chars_spinner.setSelection(pos);
    }

    /**
     * The same position mapping is used for the length, with otp_len_values against the otp_len
     * labels.
     */
    void setSelectOtpLen(int otp_len) {
        int [] all_len_values= getResources().getIntArray(R.array.otp_len_values);
        int pos = utils.arrayIndexOf(all_len_values, otp_len);
        m_otp_len_spinner.setSelection(pos);
    }

    /**
     * The same position mapping is used for the time slice, with otp_slice_values against the
     * otp_slice labels.
     */
    void setSelectTimeSlice(int time_slice) {
        int [] all_slice_values= getResources().getIntArray(R.array.otp_slice_values);
        int pos = utils.arrayIndexOf( all_slice_values, time_slice );
        m_otp_slice_spinner.setSelection(pos);
    }

    /**
     * This reverses the setSelect methods: each spinner's selected position indexes its values
     * array. A label array longer than its values array would make this throw
     * ArrayIndexOutOfBoundsException.
     */
    void save_key_options() {
        int [] all_len_values= getResources().getIntArray(R.array.otp_len_values);
        int [] all_slice_values= getResources().getIntArray(R.array.otp_slice_values);
        String [] all_chars_values= getResources().getStringArray(R.array.otp_chars_values);
        // The options are passed as challenge mode, length, slice and characters, in that order.
        // The boolean result only decides which toast is shown.
        if( m_key.updateOtpOptions(this, new KeyStoreEventsDefault(this),
                m_cha_mode_checkbox.isChecked(),
                all_len_values[m_otp_len_spinner.getSelectedItemPosition()],
                all_slice_values[m_otp_slice_spinner.getSelectedItemPosition()],
                all_chars_values[m_otp_chars_spinner.getSelectedItemPosition()])
           )
            Toast.makeText(this, R.string.otp_options_saved_msg, Toast.LENGTH_SHORT).show();
        else {
            Log.e(TAG, "cannot save otp options for key id=" + m_key.getId());
            Toast.makeText(this, R.string.otp_options_failed_to_saved, Toast.LENGTH_SHORT).show();
        }
    }

	@Override
	public void onClick(View v) {
        // The activity closes whatever updateOtpOptions returned. A failure is reported only
        // through the log and the toast.
        if ( v.getId()== android.R.id.button1 ) {
            save_key_options();
            finish();
            return;

        } else
        if ( v.getId()== android.R.id.button2 ) {
            // This resets the controls to the defaults without saving or closing. The key keeps
            // its stored options until the first button is pressed.
            m_cha_mode_checkbox.setChecked( DefaultOTPPropsImpl.get().getChaMode() );
            setSelectOtpLen(DefaultOTPPropsImpl.get().getOtpLen());
            setSelectTimeSlice(DefaultOTPPropsImpl.get().getTimeSlice());
            setSelectOtpChars(DefaultOTPPropsImpl.get().getOtpChars());
            return;
        }
	}

}
