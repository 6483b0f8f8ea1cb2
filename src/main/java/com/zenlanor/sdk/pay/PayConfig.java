/*
 * Holds payment settings: two lists of PayRangeInfo, a pay type, a state and an amounts array. It
 * maps the pay type to a channel number.
 */
package com.zenlanor.sdk.pay;

import java.util.ArrayList;

/**
 * 描述: 支付配置信息类 <br/> 
 */
public class PayConfig {
	
	/**
	 * The lists and the moneys array stay null until set. Getters return the stored reference, so
	 * changes made through it are seen by every holder.
	 */
	private ArrayList<PayRangeInfo> payRangeInfos;
	
	public ArrayList<PayRangeInfo> getPayRangeInfos() {
		return payRangeInfos;
	}

	public void setPayRangeInfos(ArrayList<PayRangeInfo> payRangeInfos) {
		this.payRangeInfos = payRangeInfos;
	}

	private ArrayList<PayRangeInfo> coinRangeInfos;
	
	
	
	public ArrayList<PayRangeInfo> getCoinRangeInfos() {
		return coinRangeInfos;
	}

	public void setCoinRangeInfos(ArrayList<PayRangeInfo> coinRangeInfos) {
		this.coinRangeInfos = coinRangeInfos;
	}

	/**
	 * 支付方式
	 */
	private int payType; 
	
	private int state;
	
	private int[] moneys;
		
	public int getPayType() {
		return payType;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
	
	public int[] getMoneys() {
		return moneys;
	}

	public void setMoneys(int[] moneys) {
		this.moneys = moneys;
	}

	/**
	 * 支付方式107返回2，99999返回1，其余返回0
	 */
	public int getPayChannel(){
		// The comparison is exact, so any other type, including the default 0, maps to channel 0.
		return payType==99999?1:(payType==107?2:0);
	}
}
