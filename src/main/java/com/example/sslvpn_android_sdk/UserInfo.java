package com.example.sslvpn_android_sdk;

/**
 * The signed-in user as the gateway reports it (UserInfo JSON or USER_INFO XML): account, group,
 * whether the password may be changed (en_chpwd, 0 = no) and the password level that
 * VPNServiceManager.changePassword checks new passwords against.
 */
public class UserInfo {
	private String username;
	private String group_name;
	private int en_chpwd;
	private int password_level;
	private String phone;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getGroup_name() {
		return group_name;
	}

	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}

	public int getEn_chpwd() {
		return en_chpwd;
	}

	public void setEn_chpwd(int en_chpwd) {
		this.en_chpwd = en_chpwd;
	}

	public int getPassword_level() {
		return password_level;
	}

	public void setPassword_level(int password_level) {
		this.password_level = password_level;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
