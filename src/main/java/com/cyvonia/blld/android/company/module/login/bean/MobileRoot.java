package com.cyvonia.blld.android.company.module.login.bean;

import java.io.Serializable;

/***
 * 登录数据
 *
 */
public class MobileRoot implements Serializable {
	// 是否强制修改密码
	public boolean isforcealterpwd;
	// 隐私协议地址
	public String privacyurl;
	// 功能配置
	public long config;
	// 当前用户
	public UserBean selfUser;
}
