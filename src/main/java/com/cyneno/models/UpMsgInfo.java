/*
 * Upstream message as a Smack Packet subclass, also Serializable, with the strings p_from,
 * p_msgid, p_event, p_time and contents, read and written through plain accessors. toXML returns
 * null.
 */
package com.cyneno.models;

import java.io.Serializable;

import org.jivesoftware.smack.packet.Packet;

public class UpMsgInfo extends Packet implements Serializable{
	
	
	private String p_from;
	private String p_msgid;
	private String p_event;
	private String p_time;
	private String contents;
	
	public String getP_from() {
		return p_from;
	}

	public void setP_from(String p_from) {
		this.p_from = p_from;
	}

	public String getP_msgid() {
		return p_msgid;
	}

	public void setP_msgid(String p_msgid) {
		this.p_msgid = p_msgid;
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

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	/**
	 * Prints the contents field under the label type, so log lines show its value as type=...
	 * rather than contents=....
	 */
	@Override
	public String toString() {
		return "UpMsgInfo [p_from=" + p_from + ", p_msgid=" + p_msgid
				+ ", p_event=" + p_event + ", p_time=" + p_time + ", type="
				+ contents + "]";
	}

	@Override
	public String toXML() {
		return null;
	}
    
}
