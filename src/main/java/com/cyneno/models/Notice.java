/*
 * Data holder for one system notice with id, type, content and time string; type can be set but
 * this class never reads it back.
 */
package com.cyneno.models;

/**
 * 系统通知，time格式 yyyy-MM-dd HH:mm:ss
 */
public class Notice {
	private int id;
	private int type;
	private String content;
	private String time;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
}
