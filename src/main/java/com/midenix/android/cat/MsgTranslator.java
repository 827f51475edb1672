/*
 * Turns server answers into user text: transKsCode looks a code up in two string arrays that pair
 * by index, and findNearest picks the longest pool message found inside a free-form reply.
 */
package com.midenix.android.cat;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/** 返回代码转文本信息 */
public class MsgTranslator {
	public static final String TAG = "MsgTranslator";
	
	/** 返回错误代码转文本信息 */
	public static String transKsCode(Context ctx, String code) {
		String[] codes = ctx.getResources().getStringArray(R.array.ks_code);
		String[] msgs = ctx.getResources().getStringArray(R.array.ks_msg);
		String s = null;
		// The arrays are matched by position, so a length mismatch is only logged and null is
		// returned.
		if(codes.length != msgs.length){
			Log.e(TAG, "array codes' and msgs' length not equal:" + codes.length + " != " + msgs.length);
		}else{
			int index = Arrays.asList(codes).indexOf(code);
			if(index < 0){
				// An unknown code keeps the last message as a prefix and appends the code itself.
				s = msgs[msgs.length-1] + code;
			}else{
				s = msgs[index];
			}
		}
		
		return s;
	}

	/**
	 * @return the longest of the pool messages that the server's text holds, ignoring case, or
	 *         "-1" when it holds none
	 */
	public static String findNearest(String text, String[] pool) {
		String nearest = "-1";
		String lower = text.toLowerCase();
		for (String msg : pool) {
			// Only a strictly longer match replaces the current one, so a tie keeps the earlier
			// pool entry.
			if (lower.contains(msg.toLowerCase())
					&& ("-1".equals(nearest) || msg.length() > nearest.length())) {
				nearest = msg;
			}
		}
		return nearest;
	}
}
