package com.bradarix.sdk;

import android.app.Activity;

/**
 * Channel operations used by the game. Results are returned through the back fields of LoginInfo
 * and PayInfo.
 */
public interface IPlatform {

	/**
	 * 登陆
	 * @param info
	 */
	public void login(Activity ctx,LoginInfo info);

	/**
	 * 登出
	 */
	public void logout(Activity ctx);

	/**
	 * 支付
	 * @param context
	 * @param info
	 */
	public void pay(Activity context, PayInfo info);

	public void onPay(Activity activity, PayInfo payInfo);
	/**
	 * 打开用户中心
	 * @param context
	 */
	public void openUserCenter(Activity context);
	
	public boolean canUserCenter();
	
	/**
	 * 打开客服中心
	 * @param context
	 */
	public void openService(Activity context);
	
	/**
	 * Implementations returning false may leave openService empty.
	 */
	public boolean canOpenService();
	
	/**
	 * 上传角色信息
	 * @param activity
	 * @param type
	 * @param info
	 */
	public void uploadRole(Activity activity,int type,RoleInfo info);
	
	
}
