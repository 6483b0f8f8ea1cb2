/*
 * Keeps one user in private SharedPreferences under a single key. save writes the user's toString,
 * getCachedUser parses it back with User.parse, and clear removes it. Each write uses commit, so
 * it finishes on the calling thread before returning.
 */
package com.zenlanor.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlanor.sdk.api.User;
import com.zenlanor.sdk.core.SdkContext;

/**
 * 上次登录的用户, 以User.toString保存在SharedPreferences里
 */
public class UserCache {

	private static final String PREFS_NAME = "zenlanor_user";
	private static final String KEY_USER = "user";

	private static SharedPreferences prefs() {
		return SdkContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * @return 上次登录的用户, 没有时为null
	 */
	public static User getCachedUser() {
		String str = prefs().getString(KEY_USER, null);
		return str == null ? null : User.parse(str);
	}

	public static void save(User user) {
		// A null user throws NullPointerException at toString, and nothing is written.
		prefs().edit().putString(KEY_USER, user.toString()).commit();
	}

	public static void clear() {
		prefs().edit().remove(KEY_USER).commit();
	}
}
