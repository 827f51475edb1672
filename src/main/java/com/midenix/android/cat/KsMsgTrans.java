package com.midenix.android.cat;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/** 返回代码转文本信息 */
public class KsMsgTrans {
	public static final String TAG = "KsMsgTrans";
	
	/** 返回错误代码转文本信息 */
	public static String transCode(Context ctx, String code) {
		String[] codes = ctx.getResources().getStringArray(R.array.ks_code);
		String[] msgs = ctx.getResources().getStringArray(R.array.ks_msg);
		String s = null;
		if(codes.length != msgs.length){
			Log.e(TAG, "array codes' and msgs' length not equel:" + codes.length + " != " + msgs.length);
		}else{
			int index = Arrays.asList(codes).indexOf(code);
			if(index < 0){
				s = msgs[msgs.length-1] + code;
			}else{
				s = msgs[index];
			}
		}
		
		return s;
	}
}
