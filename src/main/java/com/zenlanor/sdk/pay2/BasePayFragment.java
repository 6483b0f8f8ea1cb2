/*
 * Lays out one pay method from the subclass's layout and button text and, on a pay click, hands a
 * positive amount, the target and the pay type to the subclass's startPayment. onCreate reads the
 * arguments and starts a worker thread for this fragment; handleBackgroundMessage runs on it and
 * handleUiMessage on the main thread, both doing nothing until overridden. onDestroy drops pending
 * UI messages and quits the thread.
 */
package com.zenlanor.sdk.pay2;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlanor.sdk.util.ResourceIds;
import com.zenlanor.sdk.util.ToastUtil;

/**
 * One pay method of the pay center. Target 1 pays the game's order with its fixed money; any other
 * target recharges coins with the money the user enters. Has a worker thread like
 * BaseSDKWorkerFragmentActivity.
 */
public abstract class BasePayFragment extends Fragment {

	protected Activity activity;
	protected int payTarget;
	/** True in the game's pay center, which offers the coin recharge entry. */
	protected boolean rechargeEnabled;
	private int money;
	private int payType;
	private EditText moneyInput;

	private HandlerThread backgroundThread;
	private Handler backgroundHandler;
	private Handler uiHandler;

	protected abstract int getLayoutId();

	protected abstract void setButtonText(Button btn);

	protected abstract void startPayment(int money, int payTarget, int payType);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		Bundle args = getArguments();
		// Arguments are required, as the subclasses' newInstance sets them; missing keys give
		// money 0, target 1 and type -1.
		money = args.getInt("key_input_money", 0);
		payTarget = args.getInt("key_pay_target", 1);
		payType = args.getInt("key_pay_type", -1);
		rechargeEnabled = payTarget == 1;
		uiHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Messages arriving after the fragment is detached are dropped rather than
				// touching its views.
				if (isAdded()) {
					handleUiMessage(msg);
				}
			}
		};
		// Named after the concrete class, e.g. "ChannelPayFragment".
		backgroundThread = new HandlerThread(getClass().getSimpleName());
		backgroundThread.start();
		backgroundHandler = new Handler(backgroundThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handleBackgroundMessage(msg);
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), container, false);
		TextView moneyText = (TextView) view.findViewById(ResourceIds.id.payMoneyText);
		moneyInput = (EditText) view.findViewById(ResourceIds.id.payMoneyInput);
		if (payTarget == 1) {
			moneyText.setText(getString(ResourceIds.string.payMoneyFixed, money));
			moneyInput.setVisibility(View.GONE);
		} else {
			moneyText.setText(ResourceIds.string.payMoneyEnter);
		}
		view.findViewById(ResourceIds.id.rechargeContainer).setVisibility(View.GONE);
		Button payButton = (Button) view.findViewById(ResourceIds.id.payButton);
		setButtonText(payButton);
		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int amount = getMoney();
				// Zero or negative amounts, including an empty or bad input read as 0, never reach
				// startPayment.
				if (amount <= 0) {
					ToastUtil.show(ResourceIds.string.payMoneyInvalid);
				} else {
					startPayment(amount, payTarget, payType);
				}
			}
		});
		return view;
	}

	/** The game's fixed money for target 1, else the whole yuan the user entered (0 if none). */
	int getMoney() {
		if (payTarget == 1) {
			return money;
		}
		// Examples: " 12 " gives 12; "-5" gives -5 and is then refused by the click check; "abc"
		// or a value beyond the int range gives 0.
		String text = moneyInput.getText().toString().trim();
		try {
			return TextUtils.isEmpty(text) ? 0 : Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHandler.removeCallbacksAndMessages(null);
		// Quitting the looper discards any background messages still queued.
		backgroundThread.quit();
	}

	public void handleUiMessage(Message msg) {
	}

	public void handleBackgroundMessage(Message msg) {
	}

	/**
	 * Valid only between onCreate and onDestroy; before onCreate the handlers are null.
	 */
	public Message obtainUiMessage() {
		return uiHandler.obtainMessage();
	}

	public Message obtainBackgroundMessage() {
		return backgroundHandler.obtainMessage();
	}

	public void sendEmptyUiMessage(int what) {
		uiHandler.sendEmptyMessage(what);
	}
}
