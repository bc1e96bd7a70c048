/*
 * Serializable holder for one user's profile fields; name starts as an empty string while every
 * other field starts null.
 */
package com.cyvonia.blld.android.company.module.login.bean;

import java.io.Serializable;

public class UserBean implements Serializable {
	public String tenant = null;
	public String id = null;
	// 用户类型
	public String usertype = null;
	public String phone = null;
	public String name = "";
	public String post = null;
	public String nickname = null;
	public String headerfileid = null;
}
