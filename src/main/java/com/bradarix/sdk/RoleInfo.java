/*
 * Role snapshot for uploadRole, with three upload type codes: 1 create, 2 enter, 3 level up.
 * Numeric stats are longs defaulting to zero, and text fields default to empty strings.
 */
package com.bradarix.sdk;

public class RoleInfo {

	/**
	 * 角色上传创建类型
	 */
	public static final int UPLOAD_CREATE = 1;
	/**
	 * 角色上传登陆类型
	 */
	public static final int UPLOAD_ENTER = 2;
	/**
	 * 角色上传升级类型
	 */
	public static final int UPLOAD_LEVEUP = 3;
	
	/**
	 * 区服Id
	 */
	public String serverId = "";
	
	/**
	 * 区服名称
	 */
	public String serverName = "";
	
	/**
	 * 角色Id
	 */
	public String roleId = "";
	
	/**
	 * 角色名称
	 */
	public String roleName = "";
	
	/**
	 * 角色创建时间
	 */
	public long createTime = 0;
	
	/**
	 * 角色等级
	 */
	public long roleLevel = 0;

	/**
	 * 角色金币数
	 */
	public long roleGold = 0;

	/**
	 * 角色钻石
	 */
	public long roleDiamond = 0;

	/**
	 * 角色VIP等级
	 */
	public long vipLevel = 0;

	/**
	 * 角色战力
	 */
	public long rolePower = 0;
}
