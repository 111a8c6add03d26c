/*
 * Carries the LoginBack that a platform's login reports to, and the LoginResult it delivers, whose
 * fields default to empty or zero.
 */
package com.bradarix.sdk;

public class LoginInfo {

	public LoginBack back;
	

	public static interface LoginBack{
		void onSuccess(LoginResult res);
		void onFaild(String msg);
		void onLogout();
	}
	

	public static class LoginResult{
		/**
		 * 用户openId(登陆必返回)
		 */
		public String openId = "";
		
		/**
		 * 渠道用户标识字符
		 */
		public String token = "";
		
		/**
		 * 渠道标识
		 */
		public int channelId = 0;
		
		/**
		 * 渠道用户名称
		 */
		public String account = "";
		
	}
	
}
