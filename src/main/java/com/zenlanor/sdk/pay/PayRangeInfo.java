/*
 * Holds one recharge range in yuan, min to max, with the bonus coins it grants; all three are set
 * once in the constructor.
 */
package com.zenlanor.sdk.pay;

/**
 * 充值金额区间(元)及赠送金币
 */
public class PayRangeInfo {
	private int min;
	private int max;
	private int presentCoin;

	public PayRangeInfo(int min, int max, int presentCoin) {
		this.min = min;
		this.max = max;
		this.presentCoin = presentCoin;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public int getPresentCoin() {
		return presentCoin;
	}
}
