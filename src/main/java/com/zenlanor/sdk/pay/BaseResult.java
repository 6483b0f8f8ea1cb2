/*
 * Base for request results: holds a success flag and a message, with a fallback message when none
 * is set.
 */
package com.zenlanor.sdk.pay;

import android.text.TextUtils;

import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.util.ResourceIds;

public abstract class BaseResult {
    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean isSuccess) {
        this.success = isSuccess;
    }
    
    public String getMessage() {
		// A null or empty message falls back to "result_ok" on success, or otherwise to the
		// localized failure string, which needs SdkContext's context.
		return TextUtils.isEmpty(message)?(isSuccess()?"result_ok":SdkContext.getContext().getString(ResourceIds.string.requestFailed)):message;
	}

	public void setMessage(String msg) {
		this.message = msg;
	}

}
