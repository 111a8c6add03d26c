/*
 * Order request passed to a platform's pay, with order, role, product, server, amount and extend
 * fields defaulting to empty strings, zero or "1", plus a Back for the outcome.
 */
package com.bradarix.sdk;

public class PayInfo {

	public Back back;
	/**
	 * 用户openId
	 */
	public String openId = "";
	
	/**
	 * 渠道用户标识字符
	 */
	public String token = "";
	
	/**
	 * 合作方订单号
	 */
	public String orderId = "";
	
	/**
	 * 角色ID
	 */
	public String roleId = "";
	
	/**
	 * 角色名称
	 */
	public String roleName = "";
	
	/**
	 * 角色等级
	 */
	public String roleLevel = "";
	
	/**
	 * VIP等级
	 */
	public String roleVip = "";
	
	/**
	 * 战力
	 */
	public String rolePower = "";
	
	/**
	 * 游戏币
	 */
	public String roleGold = "";
	
	/**
	 * 	钻石
	 */
	public String roleDiamond = "";

	/**
	 * The h365 Platform passes productId as the payment item id.
	 */
	public String productId = "";
	
	/**
	 * 	钻石名字
	 */
	public String productName = "";
	
	public String productCount = "1";
	
	/**
	 * 	钻石描述
	 */
	public String productDesc = "";


	
	/**
	 * 区服ID
	 */
	public String serverId = "";
	
	/**
	 * 区服名称
	 */
	public String serverName = "";
	
	
	/**
	 * client ip
	 */
	public String clientIp = "";
	

	/**
	 * 金额分制
	 */
	public long money = 0;
	
	/**
	 * 扩展字段
	 */
	public String extend = "";
	
	/**
	 * 支付API地址
	 */
	public String apiUrl = "";
	
	/**
	 * The h365 Platform calls onSuccess once the payment page is opened, and onFaild with a short
	 * reason otherwise.
	 */
	public static interface Back{
		void onSuccess();
		void onFaild(String msg);
	}
	

}
