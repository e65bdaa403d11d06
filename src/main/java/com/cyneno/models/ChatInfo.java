/*
 * Carries one chat message as a Smack Packet subclass. It has string fields p_subject, p_from,
 * p_to, contents, objid, landlordid, p_event, p_time and p_msgid. Values go in and out only
 * through the setters and getters, and nothing checks or converts them. toString joins every field
 * for logging, and toXML returns null, so this class builds no XML markup of its own. It is also
 * Serializable.
 */
package com.cyneno.models;

import java.io.Serializable;

import org.jivesoftware.smack.packet.Packet;

public class ChatInfo extends Packet implements Serializable {

	
	/**
	 * Fixed at 1L, so field edits that keep serialized data compatible do not change the
	 * identifier Java compares during deserialization.
	 */
	private static final long serialVersionUID = 1L;
	private String p_subject;
	private String p_from;
	private String p_to;
	private String contents;
	private String objid;
	private String landlordid;
	private String p_event;
	private String p_time;
	private String p_msgid;
	
	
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
	public String getP_to() {
		return p_to;
	}
	public void setP_to(String p_to) {
		this.p_to = p_to;
	}
	public String getContents() {
		return contents;
	}
	public void setContents(String contents) {
		this.contents = contents;
	}
	public String getObjid() {
		return objid;
	}
	public void setObjid(String objid) {
		this.objid = objid;
	}
	public String getLandlordid() {
		return landlordid;
	}
	public void setLandlordid(String landlordid) {
		this.landlordid = landlordid;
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
	
	
	public String getP_msgid() {
		return p_msgid;
	}
	public void setP_msgid(String p_msgid) {
		this.p_msgid = p_msgid;
	}
	@Override
	public String toString() {
		return "ChatInfo [p_from=" + p_from + ", p_to=" + p_to + ", contents="
				+ contents + ", objid=" + objid + ", p_subject=" + p_subject
				+ ", landlordid=" + landlordid + ", p_event=" + p_event
				+ ", p_time=" + p_time + ", p_msgid=" + p_msgid + "]";
	}
	@Override
	public String toXML() {
		return null;
	}

	
}
