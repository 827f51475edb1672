/*
 * Lists the passports the server reports as bound to this device's token serial, refetching them
 * each time the screen resumes. refreshUserList checks for a network, reads the serial, shows a
 * progress dialog and runs queryUserBySnRunnable on a worker thread. The runnable posts its result
 * or a failure to mHandler, which runs on the UI thread. For a result, onQueriedUserBySn refills
 * the adapter and dismisses the dialog. Tapping a row opens AccountWebManager for that passport,
 * and tapping the add view opens BindingApp.
 */
package com.midenix.android.cat;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountList extends ListActivity{
	public static final String TAG="AccountList";
	
	public static boolean flag=false;
	public static int count=0;
	View addUserView;
	/**
	 * list showing the user names
	 */
	ArrayList<String> userList=new ArrayList<String>();
	TIListAdapter tila;
	
	/**
	 * Stays null until the first refreshUserList with a network, so dismiss_dialog checks for
	 * null.
	 */
	ProgressDialog m_progress_dialog = null;
	
	private String sn;
	
	/**
	 * Values of Message.what exchanged between the worker runnables and mHandler.
	 */
	private final static int OP_FAILED=0;
	private final static int QUERY_USER=1;
	private final static int QUERY_SN=2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_list);
		tila=new TIListAdapter(this, R.layout.user_list,
				R.id.passport, R.id.right_arrow,
				userList);
		setListAdapter(tila);
		addUserView=findViewById(R.id.add_new_view);
		// If the layout has no add view, the activity finishes at once.
		if(addUserView==null){
			Log.e(TAG,"add user view init error");
			finish();
		}else{
			// Drawable alpha runs from 0 to 255, so 20 leaves the background about 8% opaque.
			addUserView.getBackground().setAlpha(20);
			addUserView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if(!isNetworkAvailable()){
						Toast.makeText(AccountList.this, R.string.check_network_connection,Toast.LENGTH_SHORT).show();
					}else{
						Intent intent=new Intent(AccountList.this,BindingApp.class);
						intent.putExtra("refer", "2");
						startActivity(intent);
						// The list finishes after starting BindingApp, so it is not left on the
						// back stack.
						finish();
					}
				}
			});
		}
	}
	/**
	 * query the server for the passports bound
	 * to this token's sn
	 */
	public void refreshUserList(){
	    if(!isNetworkAvailable()){
            Toast.makeText(this, R.string.check_network_connection, Toast.LENGTH_SHORT).show(); 
	    }else{
	    	// The serial is stored in the field before the thread starts, because the runnable
	    	// reads it from there.
	    	sn=com.prirelix.android.token.utils.getOTPKey(this, new KeyStoreEventsDefault(this), DefaultOTPPropsImpl.get()).getName("");
            Thread queryUserBySnThread=new Thread(queryUserBySnRunnable);
            String strLoading = getString(R.string.loading);
    		// The fourth argument is the indeterminate flag. The dialog is closed in
    		// onQueriedUserBySn's finally block or on OP_FAILED.
    		m_progress_dialog = ProgressDialog.show(this, "",strLoading, false);
            queryUserBySnThread.start();
	    }
	}
	
	/**
	 * Fills the list with generated names instead of querying the server. For example, a count of
	 * 3 gives "quanken1", "quanken2" and "quanken3", and a count of 0 leaves the list empty.
	 */
	public void refreshUserList(int count){
		tila.clear();
		for(int i=1;i<=count;i++){
			tila.add("quanken"+i);
		}
		tila.notifyDataSetChanged();
	}
	/**
	 * respond to user click on the listitem
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int pos, long id) {
		super.onListItemClick(l, v, pos, id);
		// The position indexes userList directly, the same list the adapter was built on.
		String userStr=userList.get(pos);
		Intent intent=new Intent(this, AccountWebManager.class);
		intent.putExtra("passport", userStr);
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on every resume re-queries the server after returning from any other screen.
		refreshUserList();
	}
	
	@Override
	protected void onStart() {
		super.onStart();

	}
	
    /**
     * thread to communicate with server to acquire the 
     * JSON data of passport(sn)
     */
    Runnable queryUserBySnRunnable = new Runnable(){
            public void run() {
                try{
                    // Runs off the UI thread. Any exception from the request becomes an OP_FAILED
                    // message.
                    KingsoftHttpCaller kc = new KingsoftHttpCaller();
                    JSONObject userJo = kc.queryUserBySn(AccountList.this, sn);
                    // The reply is posted to mHandler so the adapter is touched only on the UI
                    // thread.
                    mHandler.obtainMessage(QUERY_USER, userJo)
                            .sendToTarget();
                } catch (Exception e) {
                    mHandler.obtainMessage(OP_FAILED).sendToTarget();
                }
            }
    };
    
    /**
     * thread posting the server's reply for the sn as a QUERY_SN message
     */
    Runnable querySnByUserRunnable = new Runnable(){
            // Makes the same request as queryUserBySnRunnable but posts QUERY_SN, which the
            // handler routes to onQueriedSnByUser.
            public void run() {
                try{
                    KingsoftHttpCaller kc = new KingsoftHttpCaller();
                    JSONObject snJo = kc.queryUserBySn(AccountList.this, sn);
                    mHandler.obtainMessage(QUERY_SN, snJo)
                            .sendToTarget();
                } catch (Exception e) {
                    mHandler.obtainMessage(OP_FAILED).sendToTarget();
                }
            }
    };
    
    
    //处理线程中的消息
    private Handler mHandler=new Handler(){
            @Override
            public void handleMessage(Message msg){
                switch(msg.what){
                case OP_FAILED:
                    // Every failure from the worker shows the network toast, whatever the
                    // exception was.
                    Toast.makeText(AccountList.this, R.string.check_network_connection, Toast.LENGTH_SHORT).show();
                    // The progress dialog is dismissed before the activity finishes.
                    dismiss_dialog();
                    // The dialog is dismissed first, so it does not outlive the finished activity.
                    AccountList.this.finish();
                    break;
                case QUERY_USER:
                    /**
                     * use queryUserBySn's JSON reply to
                     * get current user list
                     */
                    JSONObject userJo = (JSONObject)msg.obj;
                    onQueriedUserBySn(userJo);
                    break;
                case QUERY_SN:
                    JSONObject snJo = (JSONObject)msg.obj;
                    onQueriedSnByUser(snJo);
                    break;
                }    
            }
    };
    
    /**
     * Expects "ok" to hold a string that itself contains a JSON array. For example,
     * {"ok":"[\"a\",\"b\"]"} yields two rows. A missing "ok" throws JSONException, and then the
     * "failed" code is shown through MsgTranslator. If neither key is present, nothing is shown.
     */
    void onQueriedUserBySn(JSONObject userJo){
    	ArrayList<String>  allUserList = new ArrayList<String>();
    	// Clearing first removes the rows left over from the previous resume.
    	tila.clear();
        try {
            JSONArray ja = new JSONArray((String)userJo.get("ok"));
            if(ja.length()==0)
            	Toast.makeText(this, R.string.not_binding_any_passport, Toast.LENGTH_SHORT).show();
            for(int i=0; i<ja.length(); ++i) {
                allUserList.add(ja.getString(i));
             }
        } catch(JSONException e) {
            try{
                String ret = userJo.getString("failed");
                Toast.makeText(this, MsgTranslator.transKsCode(this, ret), Toast.LENGTH_SHORT).show();
            } catch(JSONException e1){}

        } finally{
            // This runs in finally, so any names parsed before an error are still shown and the
            // dialog is always dismissed.
            for(String user:allUserList){
            	tila.add(user);
            }
            tila.notifyDataSetChanged();
            dismiss_dialog();
        }

    }
    

    void onQueriedSnByUser(JSONObject snJo){
        
    }
	
	/**
	 * Only checks that an active network exists, as getActiveNetworkInfo returns null when there
	 * is none.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null;
	}
	
	void dismiss_dialog(){
		if(m_progress_dialog != null){
			m_progress_dialog.dismiss();
		}
	}
}
