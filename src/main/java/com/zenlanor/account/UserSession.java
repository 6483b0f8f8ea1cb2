/*
 * Holds the logged-in user in one volatile static field. Each getter copies it into a local first,
 * so a clear between the null check and the call cannot cause a NullPointerException. When nobody
 * is logged in, string getters return null and number getters return 0, and setUser(null) acts
 * like clear.
 */
package com.zenlanor.account;

import com.zenlanor.sdk.api.User;

/**
 * 当前登录的用户
 */
public class UserSession {

	private static volatile User user;

	/**
	 * @return 当前用户的副本(不含密码), 未登录时为null
	 */
	public static User getCurrentUser() {
		User u = user;
		return u == null ? null : u.copySimpleUser();
	}

	public static boolean isLogin() {
		return user != null;
	}

	/**
	 * @return 当前用户本身, 未登录时为null
	 */
	public static User getUserInfo() {
		// Unlike getCurrentUser, this hands out the stored object itself, so any change to it
		// changes the session.
		return user;
	}

	public static String getUserName() {
		User u = user;
		return u == null ? null : u.getUserName();
	}

	public static String getUserId() {
		User u = user;
		return u == null ? null : u.getUserId();
	}

	public static String getPassword() {
		User u = user;
		return u == null ? null : u.getPasswordInternal();
	}

	public static int getCoinNum() {
		User u = user;
		return u == null ? 0 : u.getCoinNum();
	}

	public static int getRealNameState() {
		User u = user;
		return u == null ? 0 : u.getRealNameState();
	}

	public static String getBindPhoneNum() {
		User u = user;
		return u == null ? null : u.getBindPhoneNum();
	}

	public static void setUser(User u) {
		user = u;
	}

	public static void clear() {
		user = null;
	}
}
