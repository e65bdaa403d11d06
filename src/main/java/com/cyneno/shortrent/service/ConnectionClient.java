package com.cyneno.shortrent.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向API接口发送POST请求
 */
public class ConnectionClient {

	/**
	 * 参数按 k1=v1&k2=v2 原样发送(调用者已做URL编码并按此签名)
	 * 
	 * @param params 请求参数(含sign)
	 * @param method 接口名
	 * @return 服务器返回的字符串，连接失败时返回SeverData.CONNECTFAIL
	 */
	public static String doPost(JSONObject params, String method) throws IOException, JSONException {
		StringBuilder sb = new StringBuilder();
		Iterator<String> keys = params.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(key).append('=').append(String.valueOf(params.get(key)));
		}
		byte[] body = sb.toString().getBytes(SeverData.UTF8);
		URL url = new URL(SeverData.SEVERHEADER + method);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(SeverData.TIMEOUT_CONNECT);
			conn.setReadTimeout(SeverData.TIMEOUT_READ);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return SeverData.CONNECTFAIL;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			in.close();
			return new String(bos.toByteArray(), SeverData.UTF8);
		} catch (IOException e) {
			e.printStackTrace();
			return SeverData.CONNECTFAIL;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
