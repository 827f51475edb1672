/*
 * A confirmation dialog runs a caller-supplied action only after the user ticks a checkbox and
 * presses OK, while Cancel just closes it. The layout passed in must contain android.R.id.button1,
 * android.R.id.button2 and R.id.continue_checkbox; any that is missing is logged and left unwired.
 */
package com.midenix.android.cat;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

public class WarningDlg extends Dialog implements View.OnClickListener{
    private static final String TAG = "WarningDlg";
    Runnable m_runnable;
    private int m_btn_ok_id;
    private int m_btn_cancel_id;
    private int m_continue_checkbox_id;

    @Override
    public void onClick(View v) {
        if (v!= null && v.getId() == m_btn_ok_id) {
            this.dismiss();
            // Dismissed before the action runs, so the dialog is already closed whatever the
            // action does.
            m_runnable.run();
        } else if (v != null && v.getId() == m_btn_cancel_id) {
            this.dismiss();
        } else if (v != null && v.getId() == m_continue_checkbox_id) {
            CheckBox chkbox = (CheckBox) v;
            View btnOK = this.findViewById(m_btn_ok_id);
            if (btnOK != null) {
                // OK follows the checkbox on every toggle, so unticking disables it again.
                btnOK.setClickable(chkbox.isChecked());
                btnOK.setEnabled(chkbox.isChecked());
            }
        }
    }
    public WarningDlg(Context context, int content_view_id, Runnable runnable) {
        super(context);
        // The content must be set before the findViewById calls below, which search this layout.
        this.setContentView(content_view_id);
        this.setTitle(R.string.warning);
        m_runnable = runnable;

        m_btn_ok_id = android.R.id.button1;
        m_btn_cancel_id = android.R.id.button2;
        m_continue_checkbox_id = R.id.continue_checkbox;

        View btnOK = this.findViewById(m_btn_ok_id);
        if (btnOK != null) {
            btnOK.setOnClickListener(this);
            // OK starts disabled until the checkbox is ticked.
            btnOK.setClickable(false);
            btnOK.setEnabled(false);
        } else {
            Log.e(TAG, "cannot find OK button.");
        }
        View btnCancel = this.findViewById(m_btn_cancel_id);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(this);
        } else {
            Log.e(TAG, "cannot find cancel button.");
        }
        View checkbox = this.findViewById(m_continue_checkbox_id);
        if (checkbox != null) {
            checkbox.setOnClickListener(this);
        } else {
            Log.e(TAG, "cannot find checkbox R.id.continue_checkbox.");
        }
    }

}
