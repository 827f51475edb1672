/*
 * Creates a new OTP key. onCreate immediately starts a DownloadKeyWorker with no auth code behind
 * a progress dialog. When the make_key_view resource is false, onStart also opens a chooser
 * between downloading with an auth code and an offline handshake. The worker calls back through
 * saveNewKeyData, onErrorMessage and onKeyWorkerDone, and any UI work in those callbacks is posted
 * with runOnUiThread. A non-null m_worker_thr blocks a second worker until onKeyWorkerDone clears
 * it. Pressing back twice within two seconds leaves for the home screen and ends the process.
 */
package com.midenix.android.cat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.prirelix.android.token.KeyStore;
import com.prirelix.android.token.NetworkKeyExchangerBase;

import java.util.Timer;
import java.util.TimerTask;

public class MakeNewKey extends Activity
implements MakeNewKeyInterface.NewKeyEventListener, NetworkKeyExchangerBase.KeyExchangeEventListener, View.OnClickListener  {
  static final String TAG = "MakeNewKey";

  public static final int DIALOG_CHOOSE_MAKE_KEY_METHOD_ID = 1;
  public static final int DIALOG_ENTER_AUTH_CODE_ID = 2;
  public static final int DIALOG_OFFLINE_HANDSHAKE_ID = 3;
  public static final int DIALOG_HELP_BEFORE_DOWNLOAD_ID = 4;
  /**
   * Static, so it is shared by all instances. It is set by the first back press, reset by a timer
   * 2000 ms later, and reset in onDestroy.
   */
  private static boolean isExit = false;

  private EditText m_auth_code_input; //验证码输入栏
  private Button m_auth_code_ok;
  private String msg;  //激活成功显示信息
  
  private boolean checkViewDisp = false; //为 false 时在 onStart 中显示选择方法对话框
  
  /**
   * Non-null while a worker runs; onKeyWorkerDone sets it back to null.
   */
  NetworkKeyExchanger m_worker_thr = null;
  /**
   * Stays shown until onErrorMessage or saveNewKeyData dismisses it.
   */
  ProgressDialog m_progress_dialog = null;
  
  //创建定时器
  Timer tExit = new Timer();
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  	// Read before initOTP so that onStart sees it.
  	checkViewDisp = getResources().getBoolean(R.bool.make_key_view);
    // A worker starts on every creation, even before any method is chosen.
    initOTP();
  }

  @Override
  protected void onStart() {
    super.onStart();
    if(!checkViewDisp){
    	this.showDialog(DIALOG_CHOOSE_MAKE_KEY_METHOD_ID);
    }
  }
  
  //激活码输入处理
  public void onClick(View v) {
  	if(m_auth_code_ok.getId() == v.getId()){
  		//根据ID判断是那个控件
  		String auth_code = m_auth_code_input.getEditableText().toString().trim();
  		if(auth_code.length() != 0) {      		
  			try{
  				// The result only validates input and is discarded. "0123" passes, while "12a" or
  				// a value beyond int range such as "99999999999" shows the only-numbers toast.
  				Integer.parseInt(auth_code);
  			}catch (NumberFormatException e){
  				Toast.makeText(MakeNewKey.this, R.string.only_num_valid, Toast.LENGTH_LONG).show();
  				return ;
  			}
  			
      		// This guard keeps a second tap from starting another worker while the first is
      		// running.
      		if(m_worker_thr != null) {
      			Log.w(TAG, "worker_thr is not null!.");
      		} else {
      			m_worker_thr = new DownloadKeyWorker(this, auth_code, this);
      			m_worker_thr.start();
  		   
      			String loading = getString(R.string.loading);
      			m_progress_dialog = ProgressDialog.show(this, "", loading, false);
      		}	 
      	}  		
  	}
  }
  
  public void initOTP() {
	   if(m_worker_thr != null) {
		   Log.w(TAG, "worker_thr is not null!.");
	   } else {
		   m_worker_thr = new DownloadKeyWorker(this, null, this);
		   m_worker_thr.start();
		   
		   String loading = getString(R.string.loading);
		   m_progress_dialog = ProgressDialog.show(this, "", loading, false);
	   }	   
  }
  
  void prompt_choose_method() {
    showDialog(DIALOG_CHOOSE_MAKE_KEY_METHOD_ID);
  }

  /**
   * The Activity creates each managed dialog once per id and reuses it. Cancelling help, auth code
   * or offline handshake returns to the chooser, and cancelling the chooser finishes the activity.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    if(id == DIALOG_HELP_BEFORE_DOWNLOAD_ID) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.help_before_download_dlg_title);

      Resources res = getResources();
      String fmt = res.getString(R.string.help_before_download_dlg_content_fmt);
      String key_website = res.getString(R.string.key_web_site);

      builder.setMessage(String.format(fmt, key_website));
      builder.setCancelable(true);

      builder.setPositiveButton(android.R.string.ok,
        new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dlg, int id) {
          make_new_key_by_download();
        }
      });

      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dlg) {
          prompt_choose_method();
        }
      });

      dialog = builder.create();
    }
    else if(id == DIALOG_CHOOSE_MAKE_KEY_METHOD_ID) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.new_key_method_dlg_title);


      builder.setItems(R.array.new_key_method_names,
        new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dlg, int item) {
          // The indices follow the order of new_key_method_names: 0 goes to the help and download
          // path, and 1 goes to offline.
          if(item == 0) {
            showDialog(DIALOG_HELP_BEFORE_DOWNLOAD_ID);
          }
          else if(item == 1) {
        	make_new_key_offline();
          }
          else {
            Log.e(TAG, "got unexpected item #" + item + " in onClick.");
          }
        }
      });

      builder.setCancelable(true);
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dlg) {
          finish();
        }
      });

      dialog = builder.create();
    }
    else if(id == DIALOG_ENTER_AUTH_CODE_ID) {
      dialog = new EnterAuthCodeDlg(this, this);

      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dlg) {
          prompt_choose_method();
        }
      });
    }
    else if(id == DIALOG_OFFLINE_HANDSHAKE_ID) {
      dialog = new OfflineHandshakeDlg(this, this);

      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dlg) {
          prompt_choose_method();
        }
      });
    }

    return dialog;
  }

  void make_new_key_by_download() {
    showDialog(DIALOG_ENTER_AUTH_CODE_ID);
  }

  void make_new_key_offline() {
    showDialog(DIALOG_OFFLINE_HANDSHAKE_ID);
  }

  /**
   * Failure is posted to the UI thread because the chooser dialog is shown from there.
   */
  public void onNewKeyDone(boolean success) {
    if(success) {
      finish();
    }
    else {
      runOnUiThread(new Runnable() {
        public void run() {
          prompt_choose_method();
        }
      });
    }
  }

  public void onErrorMessage(final String err_msg) {
    runOnUiThread(new Runnable() {
      public void run() {
        if(m_progress_dialog != null)
          m_progress_dialog.dismiss();
        Toast.makeText(MakeNewKey.this, err_msg, Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * storeNewKey returning -1 skips the success report, but the progress dialog is dismissed either
   * way.
   */
  public void saveNewKeyData(String key_name, byte[] key_data) {
    KeyStore ks = new KeyStore(this, new KeyStoreEventsDefault(this));
    long key_id = ks.storeNewKey(DefaultOTPPropsImpl.get(), key_name, key_data);
    if(key_id != -1)
      reportNewKeySucceeded(key_id, key_name);
    if(m_progress_dialog != null) {
      runOnUiThread(new Runnable() {
        public void run() {
          m_progress_dialog.dismiss();
        }
      });
    }
  }

  public void onKeyWorkerDone() {
    m_worker_thr = null;
  }

  public void reportNewKeySucceeded(long key_id, String key_name) {
    if(key_name != null && key_name.length() > 0) {
      String fmt = getResources().getString(R.string.key_saved_msg_fmt);
      // Kept in a field so the Runnable below can read it when it runs.
      msg = String.format(fmt, key_name);
    }
    else {
      String fmt = getResources().getString(R.string.key_saved_msg_fmt_no_name);
      msg = String.format(fmt, key_id);
    }
    
    runOnUiThread(new Runnable() {
      public void run() {
        Toast.makeText(MakeNewKey.this, msg, Toast.LENGTH_LONG).show();
      }
    });

    // Finishes the activity after the toast has been queued.
    onNewKeyDone(true);
  }

  @Override
  protected void onDestroy() {
    // 定时器随界面释放，未到期的复位一并完成
    tExit.cancel();
    isExit = false;
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) { //捕获返回按键
      // Example: a press at 0 s shows the prompt, a press at 1.5 s exits, and a press at 2.5 s
      // would only show the prompt again. Back returns false after being handled, and other keys
      // go to the superclass.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
      	if (!isExit) {
      		isExit = true;
          Toast.makeText(MakeNewKey.this, R.string.prompt_exit, Toast.LENGTH_LONG).show();
          // 每次提示各自定时复位
          tExit.schedule(new TimerTask(){
          	public void run() {
          		isExit = false;
          	}
          }, 2000);
      	} else {
      		finish();
          Intent intent = new Intent(Intent.ACTION_MAIN);
          intent.addCategory(Intent.CATEGORY_HOME);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
          // Ends the whole process, including any running worker thread.
          android.os.Process.killProcess(android.os.Process.myPid());
      	}
      } else {
          return super.onKeyDown(keyCode, event);
      }      
      return false;       
  }
}
