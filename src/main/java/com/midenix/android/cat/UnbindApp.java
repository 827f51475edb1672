/*
 * Lets the user unbind the key from the passport passed in the "passport" intent extra: one button
 * requests an SMS code, and the other sends the typed code together with the key's name and
 * current OTP. Each request runs on its own worker thread and posts either its JSON reply or
 * OP_FAILED to mHandler, which handles it on the main thread. getSmsThread and unbindThread act as
 * in-flight guards that the reply handlers clear. Each request shows m_progress_dialog, and every
 * reply path dismisses it. A separate thread ticks once a second to re-enable the SMS button after
 * a cooldown.
 */
package com.midenix.android.cat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prirelix.android.token.OTPKey;
import com.prirelix.android.token.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class UnbindApp extends Activity implements View.OnClickListener {

    private static final String TAG = "UnbindApp";

    TextView txt_passport;
    EditText et_sms_code;
    Button btn_get_sms;
    Button btn_unbind;

    ProgressDialog m_progress_dialog = null;
    /**
     * Non-null while a request of that kind is in flight; onClick refuses a second one with a
     * toast, and the matching ReqDone method sets it back to null.
     */
    Thread getSmsThread = null;
    Thread unbindThread = null;

    private static final int GET_SMS_CODE = 1;
    private static final int UNBIND = 2;
    private static final int OP_FAILED = 0;


    OTPKey key;

    String passport;
    String sms_code;
    String otp;
    String sn;
    /**
     * Seconds left before the SMS button is re-enabled; after onCreate only the cooldown thread
     * changes it.
     */
    public int cdTime;
    Thread btn_updater = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unbind);
        txt_passport = (TextView)findViewById(R.id.txt_passport);
        et_sms_code = (EditText)findViewById(R.id.et_sms_code);
        btn_get_sms = (Button)findViewById(R.id.get_sms_code);
        btn_unbind = (Button)findViewById(R.id.btn_unbind);


        passport = getIntent().getStringExtra("passport");
        txt_passport.setText(passport);

        btn_get_sms.setOnClickListener(this);
        btn_unbind.setOnClickListener(this);
        cdTime = getDefCd();
        // Started once per activity instance; its loop ends within about a second of the activity
        // finishing or being destroyed.
        btn_updater = new Thread() {
            public void run() {
                btn_get_code_cooldown();
            }
        };
        btn_updater.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so sn and the key used by getCurrentOTP reflect the stored key
        // at that moment; unbindRunnable needs both.
        key = utils.getOTPKey(this,
                new KeyStoreEventsDefault(this), DefaultOTPPropsImpl.get());
        sn = key.getName("");
    }

    Runnable getSmsCodeRunnable = new Runnable() {
        public void run() {
            try {
                KingsoftHttpCaller kc = new KingsoftHttpCaller();
                // Runs on the worker thread; a null reply and any exception both become OP_FAILED,
                // so the handler never receives a null JSON object.
                JSONObject codeJo = kc.getSMSCode(UnbindApp.this, passport);
                if (null != codeJo) {
                    mHandler.obtainMessage(GET_SMS_CODE, codeJo).sendToTarget();
                } else {
                    mHandler.obtainMessage(OP_FAILED).sendToTarget();
                }
            } catch (Exception e) {
                mHandler.obtainMessage(OP_FAILED).sendToTarget();
            }
        }
    };

    Runnable unbindRunnable = new Runnable() {
        public void run() {
            try {
                KingsoftHttpCaller kc = new KingsoftHttpCaller();
                // Null when the key cannot make an OTP; the request is still sent with it.
                String otp = getCurrentOTP();
                JSONObject userJo = kc.unbind(UnbindApp.this, passport, sn, otp, sms_code);
                if (null != userJo) {
                    mHandler.obtainMessage(UNBIND, userJo).sendToTarget();
                } else {
                    mHandler.obtainMessage(OP_FAILED).sendToTarget();
                }
            } catch (Exception e) {
                mHandler.obtainMessage(OP_FAILED).sendToTarget();
            }
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch views; msg.obj carries the JSON reply for GET_SMS_CODE and UNBIND.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Any failure closes the screen; the thread guards are left as they are because
                // the activity is finishing.
                case OP_FAILED:
                    Toast.makeText(UnbindApp.this,
                            R.string.check_network_connection,
                            Toast.LENGTH_SHORT).show();
                    dismiss_dialog();
                    UnbindApp.this.finish();
                    break;
                case GET_SMS_CODE:
                    JSONObject codeJo = (JSONObject) msg.obj;
                    getSmsCodeReqDone(codeJo);
                    break;
                case UNBIND:
                    JSONObject userJo = (JSONObject) msg.obj;
                    unbindReqDone(userJo);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (!isNetworkAvailable()) {
            Toast.makeText(UnbindApp.this,
                    R.string.check_network_connection,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (v.getId() == btn_get_sms.getId()) {
            if (getSmsThread != null) {
                Toast.makeText(this, R.string.thread_is_running, Toast.LENGTH_SHORT).show();
            } else {
                // The button stays disabled until a failed reply re-enables it at once, or until
                // the cooldown thread does so after cdTime reaches zero.
                btn_get_sms.setClickable(false);
                btn_get_sms.setEnabled(false);
                getSmsThread = new Thread(getSmsCodeRunnable);
                String loading = getString(R.string.loading);
                m_progress_dialog =  ProgressDialog.show(this, "", loading, false);
                getSmsThread.start();
            }
        } else if (v.getId() == btn_unbind.getId()) {
            sms_code = et_sms_code.getText().toString().trim();
            if ("".equals(sms_code)) {
                Toast.makeText(this, R.string.smscode_should_not_be_null, Toast.LENGTH_SHORT).show();
            } else {
                if (unbindThread != null) {
                    Toast.makeText(this, R.string.thread_is_running, Toast.LENGTH_SHORT).show();
                } else {
                    unbindThread = new Thread(unbindRunnable);
                    unbindThread.start();
                    String loading = getString(R.string.loading);
                    // Shown after the thread starts, but still assigned before the reply is
                    // handled, because mHandler processes the message on this same thread only
                    // after onClick returns.
                    m_progress_dialog =  ProgressDialog.show(this, "", loading, false);
                }
            }
        } else {
            Toast.makeText(this, R.string.unknown_click_event, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Success is signalled by the mere presence of the "ok" key, and its value is not used.
     * Otherwise a "failed" code is translated into a long toast. A reply with neither key shows
     * nothing but still clears the guard and the dialog.
     */
    void getSmsCodeReqDone(JSONObject codeJo) {
        Log.d(TAG, codeJo.toString());
        try {
            String ret = codeJo.getString("ok");
            et_sms_code.requestFocus();
            Toast.makeText(this, R.string.check_sms_patiently, Toast.LENGTH_SHORT).show();
            return;
        } catch (JSONException e) {
            try {
                String ret = codeJo.getString("failed");
                //如果失败则用户能立刻再次点击
                btn_get_sms.setClickable(true);
                btn_get_sms.setEnabled(true);
                Toast.makeText(this, MsgTranslator.transKsCode(this, ret), Toast.LENGTH_LONG).show();
            } catch (JSONException e1) {
            }
        } finally {
            // finally also runs after the early return, so every reply frees the guard for the
            // next click.
            if(getSmsThread != null) {
                getSmsThread = null;
            }
            dismiss_dialog();
        }
    }

    /**
     * Uses the same "ok"/"failed" convention; on success it toasts the key name sn and closes the
     * screen.
     */
    void unbindReqDone(JSONObject userJo) {
        try {
            userJo.getString("ok");
            String unbindSuccessFmt = getString(R.string.unbind_success_fmt);
            String unbindSuccess = String.format(unbindSuccessFmt, sn);
            Toast.makeText(this, unbindSuccess, Toast.LENGTH_LONG).show();

            // finish() only schedules the close; the finally block still clears unbindThread and
            // dismisses the dialog.
            finish();
            return;
        } catch (JSONException e) {
            try {
                String failCode = userJo.getString("failed");
                Toast.makeText(this, MsgTranslator.transKsCode(this, failCode), Toast.LENGTH_LONG).show();
            } catch (JSONException e1) {
            }
        } finally {
            if (unbindThread != null) {
                unbindThread = null;
            }
            dismiss_dialog();
        }
    }

    /**
     * Polls once a second. While the button is disabled it counts cdTime down and then posts a
     * re-enable to the UI thread; while the button is enabled it holds cdTime at the default.
     * Example with a default of 3: the button is disabled at t=0, the ticks at 1, 2 and 3 give 2,
     * 1 and 0, and the tick at 4 re-enables it, so the wait is about the default plus one second.
     */
    void btn_get_code_cooldown() {
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (this.isFinishing() || this.isDestroyed()) {
                break;
            }

            if (!btn_get_sms.isClickable()) {
                if (cdTime <= 0) { //重新变成可点击
                    runOnUiThread(new Runnable() {
                        public void run() {
                            btn_get_sms.setClickable(true);
                            btn_get_sms.setEnabled(true);
                        }
                    });
                } else { //冷却时间减1
                    cdTime--;
                }
            } else {
                // Resetting on every enabled tick means each new disable starts from the full
                // default.
                cdTime = getDefCd();
            }
        }
    }

    int getDefCd() {
        // The def_cooldown string resource must hold a plain integer, or Integer.valueOf throws
        // NumberFormatException.
        return Integer.valueOf(getString(R.string.def_cooldown));
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Only checks that an active network exists, not whether it is connected.
        return activeNetworkInfo != null;
    }

    /**
     * Any of the three OTPKey exceptions is swallowed and leaves the result null.
     */
    String getCurrentOTP() {
        String s = null;
        try {
            s = key.makeOTP(null, OTPKey.effectiveCurrentOTPTime(this), null);
        } catch (OTPKey.NeedDecrypt needDecrypt) {
        } catch (OTPKey.NeedChallenge needChallenge) {
        } catch (OTPKey.ChallengeNotNeeded challengeNotNeeded) {
        }
        return s;
    }

    void dismiss_dialog() {
        // The null check plus the reset make repeated calls harmless, such as those from OP_FAILED
        // and the finally blocks.
        if(null != m_progress_dialog) {
            m_progress_dialog.dismiss();
            m_progress_dialog = null;
        }
    }
}
