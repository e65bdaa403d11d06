/*
 * Data holder for the logged-in user's id, nickname, avatar URL and username; username has only a
 * setter, so it cannot be read through this class.
 */
package com.cyneno.models;

/**
 * 登录用户信息
 */
public class UserInfo {
	private int userid;
	private String username;
	private String nickname;
	private String headimgurl;

	public int getUserid() {
		return userid;
	}
	public void setUserid(int userid) {
		this.userid = userid;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getHeadimgurl() {
		return headimgurl;
	}
	public void setHeadimgurl(String headimgurl) {
		this.headimgurl = headimgurl;
	}
}
