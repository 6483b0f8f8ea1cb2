/*
 * Receives VqsManager's pay outcomes: paid, failed or cancelled.
 */
package com.dalreno.sdk.http;

public interface PayListener {

    /**
     * @param result 订单号
     */
    void PaySuccess(String result);

    void PayFailure(String errorID);

    void PayCancel(String errorID);
}
