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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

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
	 * @return 下载完整返回 true
	 */
	public static boolean download(String url, ProgressDialog pd, Context context) {
		File dir;
		if (SdCardUtils.ExistSDCard()) {
			dir = new File(Environment.getExternalStorageDirectory() + "/cyneno/files");
		} else {
			dir = context.getFilesDir();
		}
		if (!dir.exists() && !dir.mkdirs()) {
			MyLog.e(TAG, "无法创建目录 " + dir);
			return false;
		}
		File file = new File(dir, getFileName(url));
		InputStream is = null;
		OutputStream os = null;
		boolean ok = false;
		try {
			URLConnection conn = new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn instanceof HttpURLConnection
					&& ((HttpURLConnection) conn).getResponseCode() != HttpURLConnection.HTTP_OK) {
				MyLog.e(TAG, "下载失败 " + url + " " + ((HttpURLConnection) conn).getResponseCode());
				return false;
			}
			int length = conn.getContentLength();
			if (pd != null && length > 0) {
				pd.setMax(length);
			}
			is = conn.getInputStream();
			os = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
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
			// 长度未知时读到结尾即算完成
			ok = length < 0 || total == length;
		} catch (IOException e) {
			MyLog.e(TAG, "下载失败 " + url, e);
		} finally {
			close(is);
			close(os);
			if (!ok) {
				file.delete();
			}
		}
		return ok;
	}

	/**
	 * @FunctionName getFileName     
	 * @Description 取地址最后一段作为文件名，有无 http:// 结果相同         
	 * @param url
	 * @return
	 */
	public static String getFileName(String url) {
		String path = url;
		int end = path.indexOf('?');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		end = path.indexOf('#');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * @FunctionName downloadImage     
	 * @Description 打开图片地址的输入流，交给 BitmapFactory 解码；由调用者关闭         
	 * @param url
	 * @return
	 * @throws IOException
	 */
	public static InputStream downloadImage(String url) throws IOException {
		URLConnection conn = new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn.getInputStream();
	}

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
