/*
 * Serializable notice record with the strings p_from, contents, p_event, p_time, p_subject,
 * p_msgid and p_type. Unlike ChatInfo, Heartbeat, StateInfo and UpMsgInfo, it does not extend
 * Packet, so it is a plain bean. Every getter returns exactly what its setter stored.
 */
package com.cyneno.models;

import java.io.Serializable;

public class NoticeInfo implements Serializable{
	
	
	
	private String p_from;
	private String contents;
	private String p_event;
	private String p_time;
	private String p_subject;
	private String p_msgid;
	/**
	 * p_type is the only field toString leaves out, so log lines built from toString will not show
	 * it.
	 */
	private String p_type;
	
	public String getP_type() {
		return p_type;
	}

	public void setP_type(String p_type) {
		this.p_type = p_type;
	}

	public String getP_msgid() {
		return p_msgid;
	}

	public void setP_msgid(String p_msgid) {
		this.p_msgid = p_msgid;
	}

	public String getP_subject() {
		return p_subject;
	}

	public void setP_subject(String p_subject) {
		this.p_subject = p_subject;
	}

	public String getP_from() {
		return p_from;
	}

	public void setP_from(String p_from) {
		this.p_from = p_from;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public String getP_event() {
		return p_event;
	}

	public void setP_event(String p_event) {
		this.p_event = p_event;
	}

	public String getP_time() {
		return p_time;
	}

	public void setP_time(String p_time) {
		this.p_time = p_time;
	}

	@Override
	public String toString() {
		return "NoticeInfo [p_from=" + p_from + ", contents=" + contents
				+ ", p_event=" + p_event + ", p_time=" + p_time
				+ ", p_subject=" + p_subject + ", p_msgid=" + p_msgid + "]";
	}
	
	
}
