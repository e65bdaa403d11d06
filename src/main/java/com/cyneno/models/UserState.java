/*
 * Pairs a user id with its state string; both are strings, unlike the int ids in UserInfo and
 * Immsg.
 */
package com.cyneno.models;

/**
 * 用户在线状态(online/offline)
 */
public class UserState {
	private String userid;
	private String userstate;

	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public String getUserstate() {
		return userstate;
	}
	public void setUserstate(String userstate) {
		this.userstate = userstate;
	}
}
