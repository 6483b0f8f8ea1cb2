/*
 * A plain holder for one payment request from the game. Each setter stores its value and each
 * getter returns it unchanged, with no checks. Until set, the strings are null and money is 0.
 */
package com.zenlanor.sdk.api;

/**
 * 支付信息: 金额(元)、CP订单号、区服、角色和两个扩展字段
 */
public class PayInfo {
	/**
	 * Money is an int, so only whole yuan can be given. RechargeActivity takes it as the fixed
	 * amount when the pay target is the game's order.
	 */
	private int money;
	/**
	 * RechargeActivity.finish compares this with OrderStore's last order id to decide whether the
	 * order was paid or cancelled.
	 */
	private String orderId;
	private String serverId;
	private String serverName;
	private String roleId;
	private String roleName;
	private String roleLevel;
	private String ext1;
	private String ext2;

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getRoleLevel() {
		return roleLevel;
	}

	public void setRoleLevel(String roleLevel) {
		this.roleLevel = roleLevel;
	}

	public String getExt1() {
		return ext1;
	}

	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}

	public String getExt2() {
		return ext2;
	}

	public void setExt2(String ext2) {
		this.ext2 = ext2;
	}

	@Override
	public String toString() {
		// Every field is listed in declaration order; fields that are not set print as "null".
		return "PayInfo [money=" + money + ", orderId=" + orderId + ", serverId=" + serverId
				+ ", serverName=" + serverName + ", roleId=" + roleId + ", roleName=" + roleName
				+ ", roleLevel=" + roleLevel + ", ext1=" + ext1 + ", ext2=" + ext2 + "]";
	}
}
