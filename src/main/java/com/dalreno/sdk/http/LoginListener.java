package com.dalreno.sdk.http;

public interface LoginListener {

    /**
     * @param result    用户信息JSON(不含密码)
     * @param userID    用户ID
     * @param username  用户名
     * @param logintime 登录时间(unix时间, 秒)
     * @param sign      登录token
     */
    void LoginSuccess(String result, String userID, String username, String logintime, String sign);

    /**
     * Gets the SDK's error message, or "" when it sent none.
     */
    void LoginFailure(String errorID);
}
