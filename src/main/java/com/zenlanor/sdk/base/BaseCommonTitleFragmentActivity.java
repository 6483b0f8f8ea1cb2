package com.zenlanor.sdk.base;

import android.view.View;
import android.widget.TextView;

import com.zenlanor.sdk.util.ResourceIds;

/**
 * Worker activity whose layout carries a title bar (a TextView with id title_text).
 */
public class BaseCommonTitleFragmentActivity extends BaseSDKWorkerFragmentActivity {

	public void setTitleText(String title) {
		View view = findViewById(ResourceIds.id.title_text);
		if (view instanceof TextView) {
			((TextView) view).setText(title);
		} else {
			setTitle(title);
		}
	}
}
