/*
 * Base screen for an OTP token app, where subclasses supply the layout, views, key-store callbacks
 * and network key exchanger through abstract getters. On creation it wires click listeners and
 * checks the key store, showing the OTP if a key is already stored. If no worker is running, it
 * then starts a key-exchange worker thread behind a progress dialog. The worker reports back
 * through saveNewKeyData, onErrorMessage and onKeyWorkerDone, and each stored key is passed to
 * onNewKeyDone with a success flag.
 */
package com.prirelix.android.token;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.midenix.android.cat.MakeNewKeyInterface;

public abstract class WelcomeAppBase extends Activity
	implements View.OnClickListener, MakeNewKeyInterface.NewKeyEventListener
	, NetworkKeyExchangerBase.KeyExchangeEventListener
{
	public static final String TAG = "WelcomeAppBase";
	protected ProgressDialog m_progress_dialog = null;
	/**
	 * Holds the worker only while it runs; onKeyWorkerDone resets it to null so that a later
	 * initOTP can start a new one.
	 */
	NetworkKeyExchangerBase m_worker_thr = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayoutResId());
		// A getter may return null when the subclass layout has no such view, so every use is
		// guarded.
		if (null != getShowOTPView())
			 getShowOTPView().setOnClickListener(this);
		if (null != getBindingView())
			 getBindingView().setOnClickListener(this);
		if (null != getErrorView())
			getErrorView().setOnClickListener(this);
		if (null != getReactiveButton())
			getReactiveButton().setOnClickListener(this);
		if (null != getBindingButton())
			getBindingButton().setOnClickListener(this);

		initOTP();
	}

	@Override
	public void onClick(View v) {
		// Views are matched by id, so the reactive button reuses the error-view handler and the
		// binding button reuses the binding handler.
		if ((null != getShowOTPView()) && (v.getId() == getShowOTPView().getId()))
			onShowOTP();
		else if ((null != getBindingView()) && (v.getId() == getBindingView().getId()))
			onBinding();
		else if ((null != getErrorView()) && (v.getId() == getErrorView().getId()))
			onClickErrorView();
		else if ((null != getReactiveButton()) && (v.getId() == getReactiveButton().getId()))
			onClickErrorView();
		else if ((null != getBindingButton()) && (v.getId() == getBindingButton().getId()))
			onBinding();
	}

	public void initOTP() {
		// Initialisera OTP-komponenten
		KeyStore ks = new KeyStore(this, getKeyStoreEvents());
		// Finns det någon OTP-nyckel lagrad i systemet?
		if (ks.getAllKeys(getDefaultOTPProps()).size() != 0) {
			// Visa OTP
			onShowOTP();
		}
		// Starta tråden för nyckelutbyte
		if (null == m_worker_thr) {
			m_worker_thr = getNetworkKeyExchangerBase(this);
			m_worker_thr.start();
			// Visa en progressdialog
			String loading_str = getLoadingStr();
			// This class dismisses the dialog only in onErrorMessage and onDestroy, so on success
			// the subclass must close it.
			m_progress_dialog = ProgressDialog.show(this, "", loading_str, false);
		}
	}

	/** The dialog goes with the screen, and a running exchange drops its answer. */
	@Override
	protected void onDestroy() {
		if (null != m_progress_dialog)
			m_progress_dialog.dismiss();
		if (null != m_worker_thr)
			m_worker_thr.requestAbort();
		super.onDestroy();
	}

	@Override
	public abstract void onNewKeyDone(final boolean success);

	@Override
	public void onErrorMessage(final String err_msg) {
		// The UI changes are posted to the UI thread because this callback can arrive from the
		// worker thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null != m_progress_dialog)
					m_progress_dialog.dismiss();
				// Visa felmeddelande
				if (null != getOTPSnTextView())
					getOTPSnTextView().setText(err_msg);
				if (null != getErrorView())
					getErrorView().setVisibility(View.VISIBLE);
				Toast.makeText(WelcomeAppBase.this, err_msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void saveNewKeyData(String key_name, byte[] key_data) {
		KeyStore ks = new KeyStore(this, getKeyStoreEvents());
		// A result of -1 means the store failed, and any other value counts as success.
		if (-1 != ks.storeNewKey(getDefaultOTPProps(), key_name, key_data)) {
			// Signalera till händelsehanterare
			onNewKeyDone(true);
		}
		else {
			// Signalera till händelsehanterare
			onNewKeyDone(false);
		}
	}

	@Override
	public void onKeyWorkerDone() {
		// Nollställ
		m_worker_thr = null;
	}

	protected abstract void onShowOTP();

	protected abstract void onBinding();

	protected abstract void onClickErrorView();

	protected abstract KeyStoreEvents getKeyStoreEvents();

	protected abstract DefaultOTPProps getDefaultOTPProps();

	protected abstract NetworkKeyExchangerBase getNetworkKeyExchangerBase(Context context);

	protected abstract TextView getOTPSnTextView();

	protected abstract View getShowOTPView();

	protected abstract View getBindingView();

	protected abstract View getErrorView();

	protected abstract View getReactiveButton();

	protected abstract View getBindingButton();

	protected abstract String getLoadingStr();

	protected abstract int getLayoutResId();
}
