/*
 * VqsManager.LogOut calls this with "success" after clearing the local session.
 */
package com.dalreno.sdk.http;

public interface LogOutListener {

    void LogOut(String result);
}
