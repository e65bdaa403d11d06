/*
 * Holds a parsed API reply: whether it succeeded, the error text and the value object. Callers set
 * every field; until then they are false and null.
 */
package com.cyneno.models;

import org.json.JSONObject;

/**
 * 接口返回结果 {state, errMessage, value}
 */
public class JsonResult {
	private boolean successful;
	private String errMessage;
	private JSONObject valueObj;

	public boolean isSuccessful() {
		return successful;
	}
	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}
	public String getErrMessage() {
		return errMessage;
	}
	public void setErrMessage(String errMessage) {
		this.errMessage = errMessage;
	}
	public JSONObject getValueObj() {
		return valueObj;
	}
	public void setValueObj(JSONObject valueObj) {
		this.valueObj = valueObj;
	}
}
