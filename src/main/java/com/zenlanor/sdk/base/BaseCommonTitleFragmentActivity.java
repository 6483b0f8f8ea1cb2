package com.zenlanor.sdk.base;

import android.widget.TextView;

import com.zenlanor.sdk.util.ResourceIds;

/**
 * Worker activity whose layout carries a title bar (a TextView with id title_text).
 */
public class BaseCommonTitleFragmentActivity extends BaseSDKWorkerFragmentActivity {

	/**
	 * Call after setContentView; a layout without title_text makes this throw
	 * NullPointerException.
	 */
	public void setTitleText(String title) {
		((TextView) findViewById(ResourceIds.id.title_text)).setText(title);
	}
}
