/*
 * Sends one API call as a form-encoded POST to SeverData.SEVERHEADER plus the method name and
 * returns the response body as a string. Each call makes a fresh HttpClient with SeverData's
 * connect and read timeouts and shuts it down afterwards.
 */
package com.cyneno.shortrent.service;

import java.io.IOException;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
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
		// Builds k1=v1&k2=v2 in the order params.keys() returns the keys, writing each value with
		// String.valueOf and no escaping. Example: {a:1, b:"x"} becomes a=1&b=x.
		StringBuilder sb = new StringBuilder();
		Iterator<String> keys = params.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(key).append('=').append(String.valueOf(params.get(key)));
		}
		HttpPost httpPost = new HttpPost(SeverData.SEVERHEADER + method);
		StringEntity httpentity = new StringEntity(sb.toString(), SeverData.UTF8);
		httpentity.setContentType("application/x-www-form-urlencoded");
		httpPost.setEntity(httpentity);
		HttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), SeverData.TIMEOUT_CONNECT);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), SeverData.TIMEOUT_READ);
		try {
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// Any status other than 200, like an IOException, ends in CONNECTFAIL, so callers get
			// the same result for both.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return EntityUtils.toString(httpResponse.getEntity(), SeverData.UTF8);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path and releases the client's connections.
			httpClient.getConnectionManager().shutdown();
		}
		return SeverData.CONNECTFAIL;
	}
}
