/*
 * Performs blocking HTTP GETs with 15-second connect and read timeouts. download saves a file to
 * an app folder on external storage, or to internal files when there is no SD card, and updates an
 * optional progress dialog as bytes arrive. downloadImage only opens a response stream for the
 * image loader. Every call builds its own HttpClient.
 */
package com.cyneno.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * ClassName DownloadManager     
 * Description 下载安装包和图片
 */
public class DownloadManager {
	private static final String TAG = "DownloadManager";
	private static final int TIMEOUT = 15000;

	/**
	 * @FunctionName download     
	 * @Description 下载文件(阻塞，不要在UI线程调用)。有SD卡时存到 SD卡/cyneno/files，否则存到应用的 files 目录，
	 *              文件名取 getFileName(url)，与安装时查找的位置一致         
	 * @param url 完整地址(带 http://)
	 * @param pd 进度条对话框，可为 null
	 * @param context
	 * @return 下载成功返回 true
	 */
	public static boolean download(String url, ProgressDialog pd, Context context) {
		File dir;
		if (SdCardUtils.ExistSDCard()) {
			dir = new File(Environment.getExternalStorageDirectory() + "/cyneno/files");
		} else {
			dir = context.getFilesDir();
		}
		// mkdirs also creates missing parent folders; if it fails, the method returns before any
		// request is made.
		if (!dir.exists() && !dir.mkdirs()) {
			MyLog.e(TAG, "无法创建目录 " + dir);
			return false;
		}
		File file = new File(dir, getFileName(url));
		HttpClient httpClient = newHttpClient();
		InputStream is = null;
		OutputStream os = null;
		try {
			HttpResponse httpResponse = httpClient.execute(new HttpGet(url));
			// A non-200 response returns false before the file is opened; the finally block still
			// shuts down the client.
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				MyLog.e(TAG, "下载失败 " + url + " " + httpResponse.getStatusLine());
				return false;
			}
			HttpEntity entity = httpResponse.getEntity();
			long length = entity.getContentLength();
			// getContentLength is -1 when the server sends no length; the maximum is then left
			// unchanged and only the progress is updated.
			if (pd != null && length > 0) {
				pd.setMax((int) length);
			}
			is = entity.getContent();
			os = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			// Counts the bytes written so far, on the same scale as the maximum set from the
			// content length.
			int total = 0;
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
				total += len;
				if (pd != null) {
					pd.setProgress(total);
				}
			}
			os.flush();
			return true;
		} catch (IOException e) {
			MyLog.e(TAG, "下载失败 " + url, e);
			return false;
		} finally {
			// Both streams are closed on every path, including early returns, and the client is
			// shut down afterwards.
			close(is);
			close(os);
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * @FunctionName getFileName     
	 * @Description 取地址最后一段作为文件名，有无 http:// 结果相同         
	 * @param url
	 * @return
	 */
	public static String getFileName(String url) {
		// Example: a/b/app.apk gives app.apk; a URL with no slash is returned whole, and a URL
		// ending in a slash gives an empty name.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/**
	 * @FunctionName downloadImage     
	 * @Description 打开图片地址的输入流，交给 BitmapFactory 解码；由调用者关闭         
	 * @param url
	 * @return
	 * @throws IOException
	 */
	public static InputStream downloadImage(String url) throws IOException {
		// Returns the body stream whatever the status code; the caller reads it and closes it.
		return newHttpClient().execute(new HttpGet(url)).getEntity().getContent();
	}

	private static HttpClient newHttpClient() {
		HttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIMEOUT);
		return httpClient;
	}

	/**
	 * Accepts null and logs close failures instead of throwing, so a close error cannot replace
	 * the method's result.
	 */
	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
