/*
 * Receives the outcome of an HttpManger post as text, success or failure.
 */
package com.dalreno.sdk.http;

public interface HttpCallBackInterface {

    void onSuccess(String result);

    void onFailure(String result);
}
