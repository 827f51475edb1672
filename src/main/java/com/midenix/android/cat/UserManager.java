/*
 * Static helpers keep per-passport account data in separate private SharedPreferences files, each
 * keyed by passport. User info and bindings are stored Base64-encoded. The lock, login-protect and
 * trade-protect flags are strings that default to "false", and there is also a game alias and one
 * default passport. getUserInfo and getUserBinding decode on read and rewrite any value that is
 * not Base64 through their setters. isLogin parses lastLogin from the user info and compares its
 * age with the expired_period resource, and getLoginUserList applies that test to every passport
 * in the users file.
 */
package com.midenix.android.cat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.prirelix.android.token.utils;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
   public static final String TAG = "UserManager";
   public final static String PREF_NAME = "users";
   public final static String PREF_BINDING = "user_binding";
   public final static String PREF_LOCKING = "user_locking";
   public final static String PREF_GAME_ALIAS = "user_game_alias";
   public final static String PREF_LOGIN_PROTECT = "user_login_protect";
   public final static String PREF_TRADE_PROTECT = "user_trade_protect";
   public final static String PREF_DEF_USER = "default_user";

   /**
    * Returns the decoded JSON text. A non-string value is logged and read as null. Any read that
    * does not yield a Base64 value, including a missing one, goes through saveUserInfo and is
    * returned as read.
    */
   static public String getUserInfo(Context ctx, String passport) {
      SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
      String userInfo = null;
      try {
          userInfo = settings.getString(passport, null);
      } catch (ClassCastException e) {
          Log.i(TAG, "ClassCastException ignored", e);
      }
      if (userInfo != null && utils.isBase64(userInfo.getBytes())) {
         userInfo = new String(utils.decodeBase64(userInfo.getBytes()));
      } else {
         saveUserInfo(ctx, passport, userInfo);
      }
      return userInfo;
   }

   static public void saveUserInfo(Context ctx, String passport, String userInfo) {
      SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      // Stored encoded so that readers can tell encoded entries from plain ones with isBase64;
      // commit() writes synchronously.
      editor.putString(passport, utils.encodeBase64String(userInfo));
      editor.commit();
   }

   static public void deleteUserInfo(Context ctx, String passport) {
      SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.remove(passport);
      editor.commit();
   }

   /**
    * Every key in the users file is a passport, and each is kept only if isLogin holds; each
    * isLogin call re-reads preferences. The list order follows the key set of getAll(), which the
    * Map contract leaves unspecified.
    */
   static public ArrayList<String> getLoginUserList(Context ctx) {
      SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
      Set<String> users = settings.getAll().keySet();
      ArrayList<String> userList = new ArrayList<String>();
      for (String user : users) {
         if (isLogin(ctx, user)) {
            userList.add(user);
         }
      }
      return userList;
    }

    static public ArrayList<String> getAllUserList(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Set<String> users = settings.getAll().keySet();
        ArrayList<String> userList = new ArrayList<String>();
        for (String user : users) {
            userList.add(user);
        }
        return userList;
    }

   static public String getUserBinding(Context ctx, String passport) {
      SharedPreferences settings = ctx.getSharedPreferences(PREF_BINDING, Context.MODE_PRIVATE);
      String sns = settings.getString(passport, null);
      // A missing binding returns null without writing anything.
      if (null == sns) {
         sns = null;
      } else if (utils.isBase64(sns.getBytes())) {
         sns = new String(utils.decodeBase64(sns.getBytes()));
      } else {
          setUserBinding(ctx, passport, sns);
      }
      return sns;
   }

   static public void setUserBinding(Context ctx, String passport, String sns) {
      SharedPreferences settings = ctx.getSharedPreferences(PREF_BINDING, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(passport, utils.encodeBase64String(sns));
      editor.commit();
   }

   public static String getUserLocking(Context ctx, String passport) {
      SharedPreferences settings = ctx.getSharedPreferences(PREF_LOCKING, Context.MODE_PRIVATE);
      // Flags are strings, not booleans; a passport that was never set reads as "false".
      return settings.getString(passport, "false");
   }
   public static void setUserLocking(Context ctx, String passport, String status) {
      SharedPreferences settings = ctx.getSharedPreferences(PREF_LOCKING, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(passport, status);
      editor.commit();
   }
   static public String getGameAlias(Context ctx, String passport) {
      SharedPreferences settings = ctx.getSharedPreferences(PREF_GAME_ALIAS, Context.MODE_PRIVATE);
      return settings.getString(passport, null);
   }
   static public void setGameAlias(Context ctx, String passport, String gameAlias) {
      SharedPreferences settings = ctx.getSharedPreferences(PREF_GAME_ALIAS, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(passport, gameAlias);
      editor.commit();
   }

   public static String getLoginProtect(Context ctx, String passport) {
      SharedPreferences settings = ctx.getSharedPreferences(PREF_LOGIN_PROTECT, Context.MODE_PRIVATE);
      return settings.getString(passport, "false");
   }
   public static void setLoginProtect(Context ctx, String passport, String loginProtect) {
      SharedPreferences settings = ctx.getSharedPreferences(PREF_LOGIN_PROTECT, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(passport, loginProtect);
      editor.commit();
   }

   public static String getTradeProtect(Context ctx, String passport) {
      SharedPreferences settings = ctx.getSharedPreferences(PREF_TRADE_PROTECT, Context.MODE_PRIVATE);
      return settings.getString(passport, "false");
   }
   public static void setTradeProtect(Context ctx, String passport, String tradeProtect) {
      SharedPreferences settings = ctx.getSharedPreferences(PREF_TRADE_PROTECT, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(passport, tradeProtect);
      editor.commit();
   }

   public static boolean isLogin(Context ctx, String passport) {
      //过期时长以秒为单位，格式如 "a*b*c"，各项相乘得到总秒数
      String[] ep = ctx.getString(R.string.expired_period).split("\\*");
      long ept = 1;
      for (String anEp : ep) {
         ept *= Long.parseLong(anEp);
      }
      try {
          String userInfo = UserManager.getUserInfo(ctx, passport);
          if (null == userInfo || "".equals(userInfo)) {
              return false;
          }
          // getUserInfo already returns decoded text; this decodes again only if that text still
          // tests as Base64.
          if (utils.isBase64(userInfo.getBytes())) {
              userInfo = new String(utils.decodeBase64(userInfo.getBytes()));
          }
          JSONObject userJo = new JSONObject(userInfo);
          long llt = userJo.getLong("lastLogin");
          //lastLogin 以秒为单位，手机时间为毫秒，因此除以1000后比较
          if ((System.currentTimeMillis() / 1000 - llt) <= ept) {
              return true;
          }
      } catch (JSONException e) {
          e.printStackTrace();
      }
      return false;
   }

  public static void setDefaultUser(Context ctx, String passport) {
      SharedPreferences settings = ctx.getSharedPreferences(PREF_DEF_USER, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      // The default-user file holds a single key with the same name, so each call replaces the
      // previous default.
      editor.putString(PREF_DEF_USER, passport);
      editor.commit();
  }

  public static String getDefaultUser(Context ctx) {
      SharedPreferences settings = ctx.getSharedPreferences(PREF_DEF_USER, Context.MODE_PRIVATE);
      String passport = null;
      try {
          passport = settings.getString(PREF_DEF_USER, null);
      } catch (ClassCastException e) {
          Log.i(TAG, "getDefaultUser ClassCastException", e);
      }
      return passport;
  }
}
