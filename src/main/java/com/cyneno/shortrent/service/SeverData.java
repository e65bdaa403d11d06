/*
 * Shared constants for server access: base URLs, a signing key, the charset name, connect and read
 * timeouts of 20000 ms each, and user-facing error messages.
 */
package com.cyneno.shortrent.service;

public class SeverData {
	public static final String SEVERHEADER = "http://mobile.rental.example/android/";
	public static final String DOWNLOADAPKURL = "http://mobile.rental.example/android/";
	public static final String singKey = "YOUR_SIGN_KEY";
	public static final String UTF8 ="utf-8";
	public static final int TIMEOUT_CONNECT = 20000;
	public static final int TIMEOUT_READ = 20000;
	public static final String NET_GET_FAIL = "获取数据失败";
	public static final String CONNECTFAIL = "服务器连接失败";
	public static final String NONET = "网络没有连接12345";
}
