package com.zenlanor.pay.iab.util;

/**
 * Represents the result of an in-app billing operation. A result is composed of a response code (an
 * integer) and possibly a message (String). You can get the message by calling getMessage().
 */
public class IabResult {
  int responseCode;
  String message;

  public IabResult(int responseCode, String message) {
    this.responseCode = responseCode;
    // A null, empty or whitespace-only message is replaced by the code's description alone;
    // otherwise the description is appended, so getMessage never returns the caller's text bare.
    if (message == null || message.trim().length() == 0) {
      this.message = BillingHelper.getResponseDescription(responseCode);
    } else {
      this.message =  message + " (response: " + BillingHelper.getResponseDescription(responseCode) + ")";
    }
  }

  public int getResponse() {
    return responseCode;
  }

  public String getMessage() {
    return message;
  }

  // response code 0 means OK
  public boolean isSuccess() {
    // Every code other than 0 counts as failure, including any positive informational code.
    return responseCode == 0;
  }

  public boolean isFailure() {
    return !isSuccess();
  }

  @Override
  public String toString() {
    return "IabResult: " + getMessage();
  }
}
