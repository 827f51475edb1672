/*
 * Collects an authorization code and starts a network key-download worker with it. The code is
 * passed to the worker, which reports back through the key-exchange listener callbacks. Each
 * callback posts its work onto the content view, so the toasts, the key store write and the
 * dismissals happen on the UI thread. A cancellable progress dialog is shown while the worker
 * runs, and cancelling it asks the worker to abort. A key is reported to the superclass only when
 * the key store returns an id other than -1.
 */
package com.midenix.android.cat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.prirelix.android.token.KeyStore;
import com.prirelix.android.token.NetworkKeyExchangerBase;

public class EnterAuthCodeDlg extends MakeNewKeyDialog implements TextWatcher,
		View.OnClickListener, NetworkKeyExchangerBase.KeyExchangeEventListener,
		DialogInterface.OnCancelListener {
	private final static String TAG = "EnterAuthCodeDlg";
	/**
	 * Field holding the code entry box; onCreate wires this dialog in as its text watcher, so it
	 * drives the OK button's enabled state.
	 */
	EditText m_auth_code_view;
	private Button m_btn_ok;
	/**
	 * Non-null while a worker started from this showing is referenced; onClick refuses to start a
	 * second one, and onStart clears it.
	 */
	NetworkKeyExchanger m_worker_thr = null;
	ProgressDialog m_progress_dialog = null;
	/**
	 * Root content view, kept only as a target for post() so that worker callbacks run on the UI
	 * thread.
	 */
	View m_content_view;

	public EnterAuthCodeDlg(Context context, MakeNewKeyInterface.NewKeyEventListener listener) {
		super(context, listener);
	}

	@Override
	public void onClick(View v) {
		if (m_btn_ok.getId() == v.getId()) {
			String auth_code = m_auth_code_view.getEditableText().toString()
					.trim();
			// A code made only of whitespace trims to empty and is ignored, although
			// afterTextChanged normally keeps OK disabled in that case.
			if (auth_code.length() == 0)
				return;

			/* start download key worker. */
			if (m_worker_thr != null) {
				Log.w(TAG, "worker_thr is not null!.");
			} else {
				Resources res = getContext().getResources();
				m_worker_thr = new DownloadKeyWorker(getContext(), auth_code,
						this);
				m_worker_thr.start();
				String title = res
						.getString(R.string.network_exchange_key_title);
				String msg = res.getString(R.string.network_exchange_key_msg);
				// The progress dialog is indeterminate and cancellable, with this dialog as its
				// cancel listener, so onCancel runs when the user backs out of it.
				m_progress_dialog = ProgressDialog.show(getContext(), title,
						msg, true, true, this);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.key_auth_code_dialog);
		setTitle(R.string.auth_dialog_title);
		m_btn_ok = (Button) findViewById(R.id.buttonOK);
		if (m_btn_ok != null) {
			m_btn_ok.setOnClickListener(this);
			// OK starts disabled and is enabled by afterTextChanged once the trimmed code is
			// non-empty.
			m_btn_ok.setClickable(false);
			m_btn_ok.setEnabled(false);
			m_auth_code_view = (EditText) findViewById(R.id.auth_code);
			if (m_auth_code_view == null) {
				Log.e(TAG, "cannot find R.id.auth_code.");
				Toast.makeText(getContext(), "cannot find R.id.auth_code.",
						Toast.LENGTH_SHORT).show();
				// Dismissing here still lets onCreate return normally; each lookup failure both
				// logs and shows a toast before closing.
				this.dismiss();
			} else {
				m_auth_code_view.addTextChangedListener(this);

				m_content_view = this.findViewById(android.R.id.content);
				if (m_content_view == null) {
					Log.e(TAG,
							"cannot find the root view by id android.R.id.content.");
					Toast.makeText(
							getContext(),
							"cannot find the root view by id android.R.id.content.",
							Toast.LENGTH_SHORT).show();
					this.dismiss();
				}
			}
		} else {
			Log.e(TAG, "cannot find OK button.");
			Toast.makeText(getContext(), "cannot find OK button",
					Toast.LENGTH_SHORT).show();
			dismiss();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Clears any worker left from an earlier showing so OK can start a fresh download.
		m_worker_thr = null;
		m_auth_code_view.selectAll();
	}

	@Override
	public void afterTextChanged(Editable s) {
		boolean ready = m_auth_code_view.getEditableText().toString().trim()
				.length() > 0;
		m_btn_ok.setClickable(ready);
		m_btn_ok.setEnabled(ready);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	final public void onErrorMessage(final String err_msg) {
		m_content_view.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getContext(), err_msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onKeyWorkerDone() {
		m_content_view.post(new Runnable() {
			@Override
			public void run() {
				// Closes the progress dialog first, then reports completion, then closes this
				// dialog.
				m_progress_dialog.dismiss();
				notifyNewKeyDone();
				EnterAuthCodeDlg.this.dismiss();
			}
		});
	}

	@Override
	public void saveNewKeyData(final String key_name, final byte[] key_data) {
		final Context context = getContext();
		m_content_view.post(new Runnable() {
			@Override
			public void run() {
				// A new key store is built for each save, with the default event handler, which
				// shows toasts for database errors and for a missing token.
				KeyStore ks = new KeyStore(context,
						new KeyStoreEventsDefault(context));
				long key_id = ks.storeNewKey(DefaultOTPPropsImpl.get(),
						key_name, key_data);
				// Nothing is reported when storeNewKey returns -1.
				if (key_id != -1) {
					markNewKeySuccessAndReport(key_id, key_name);
				}
			}
		});

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Only a cancel of the progress dialog aborts the worker; other dialogs that name this one
		// as their listener are ignored.
		if (dialog == m_progress_dialog) {
			m_worker_thr.requestAbort();
		}
	}
}
