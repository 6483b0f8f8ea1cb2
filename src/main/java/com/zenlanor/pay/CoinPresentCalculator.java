package com.zenlanor.pay;

import com.zenlanor.sdk.pay.PayConfig;
import com.zenlanor.sdk.pay.PayRangeInfo;

import java.util.ArrayList;

/**
 * Bonus coins for a payment, from the pay configs the server sent last: the range of the pay
 * type's config that holds the money (min and max included) gives the bonus; none gives 0.
 */
public class CoinPresentCalculator {

	private static ArrayList<PayConfig> payConfigs;

	public static void setPayConfigs(ArrayList<PayConfig> configs) {
		payConfigs = configs;
	}

	public static int calculate(int payType, int money) {
		// Read once into a local, so a concurrent setPayConfigs does not change the list mid-loop.
		ArrayList<PayConfig> configs = payConfigs;
		if (configs == null) {
			return 0;
		}
		for (PayConfig config : configs) {
			if (config.getPayType() != payType) {
				continue;
			}
			for (PayRangeInfo range : config.getPayRangeInfos()) {
				// The first matching range wins: with ranges 1..10 and 10..20, money 10 gets the
				// first range's bonus.
				if (money >= range.getMin() && money <= range.getMax()) {
					return range.getPresentCoin();
				}
			}
		}
		return 0;
	}
}
