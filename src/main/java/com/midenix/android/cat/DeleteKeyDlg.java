/*
 * Shows a confirmation dialog for deleting one stored OTP key. The constructor opens the key
 * store, loads the key by id and wires the OK, cancel and confirm-checkbox views of the given
 * layout. OK starts disabled and is enabled only while the checkbox is checked. Pressing OK
 * deletes the key data, toasts the result, dismisses the dialog and runs the caller's runnable. If
 * the store holds no keys, the runnable runs at once from the constructor and no listeners are
 * set.
 */
package com.midenix.android.cat;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.prirelix.android.token.KeyStore;
import com.prirelix.android.token.OTPKey;

public class DeleteKeyDlg extends Dialog implements
	android.view.View.OnClickListener
{
    private long selected_key_id;
    private int m_btn_ok_id;
    private int m_btn_cancel_id;
    private int m_continue_checkbox_id;
    static final String TAG = "DeleteKeyDlg";
    final OTPKey m_key;
    final KeyStore ks;

    Runnable m_runnable;

    DeleteKeyDlg(Context context, long key_id, int content_view_id,
	    Runnable runnable)
    {
	super(context);
	ks = new KeyStore(getContext(), new KeyStoreEventsDefault(getContext()));
	m_key = ks.getKey(key_id, DefaultOTPPropsImpl.get());
	setContentView(content_view_id);
	setTitle(R.string.warning);
	// The count covers every key in the store, not just key_id; with zero keys, m_runnable and the
	// button ids stay unset.
	if (ks.getAllKeys(DefaultOTPPropsImpl.get()).size() == 0)
	{
	    runnable.run();
	}
	else
	{
	    m_runnable = runnable;

	    m_btn_ok_id = android.R.id.button1;
	    m_btn_cancel_id = android.R.id.button2;
	    m_continue_checkbox_id = R.id.continue_checkbox;

	    selected_key_id = key_id;

	    View btn_ok = findViewById(m_btn_ok_id);
	    if (btn_ok != null)
	    {
		btn_ok.setOnClickListener(this);
		// OK stays inactive until the continue checkbox is ticked.
		btn_ok.setClickable(false);
		btn_ok.setEnabled(false);
	    }
	    else
		Log.e(TAG, "cannot find OK button.");

	    View btn_cancel = findViewById(m_btn_cancel_id);
	    if (btn_cancel != null)
		btn_cancel.setOnClickListener(this);
	    else
		Log.e(TAG, "cannot find cancel button.");

	    View continue_chkbox = findViewById(m_continue_checkbox_id);
	    if (continue_chkbox != null)
		continue_chkbox.setOnClickListener(this);
	    else
		Log.e(TAG,
			"cannot find checkbox R.id.continue_checkbox.");

	}
    }

    public void onClick(View v)
    {
	if (v != null && v.getId() == m_btn_ok_id)
	{
	    // Delete Key here.
	    boolean b = ks.deleteKeyData(selected_key_id);
	    if (b)
	    {
		String fmt = getContext().getResources().getString(R.string.key_deleted_info_fmt);

		// The message names the deleted key, m_key, loaded before the delete.
		String delete_info_str = String.format(fmt, m_key.getId(),
			m_key.getRealName());

		Toast.makeText(getContext(), delete_info_str, Toast.LENGTH_SHORT).show();

	    }
	    else
	    {
		String deleted_failed_str = getContext().getResources().getString(R.string.key_deleted_failed);
		Toast.makeText(getContext(), deleted_failed_str, Toast.LENGTH_SHORT).show();
	    }
	    dismiss();
	    // The runnable runs after dismiss whether or not the delete succeeded.
	    m_runnable.run();
	}

	else if (v != null && v.getId() == m_btn_cancel_id)
	{
	    dismiss();
	}

	else if (v != null && v.getId() == m_continue_checkbox_id)
	{
	    // The cast relies on continue_checkbox being a CheckBox in the layout.
	    CheckBox chkbox = (CheckBox) v;
	    // OK follows the box, so unchecking it disables OK again.
	    View btn_ok = findViewById(m_btn_ok_id);
	    if (btn_ok != null)
	    {
		btn_ok.setClickable(chkbox.isChecked());
		btn_ok.setEnabled(chkbox.isChecked());
	    }
	}
    }
}
