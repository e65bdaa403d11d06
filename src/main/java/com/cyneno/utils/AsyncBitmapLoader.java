/*
 * Loads images for ImageViews. A cached bitmap is returned at once; otherwise a daemon thread
 * downloads and decodes the image and posts the result to the main thread. There it is cached, and
 * the callback runs only if the view still wants that URL. Both static maps are touched only on
 * the main thread, so loadBitmap has to be called there.
 */
package com.cyneno.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * ClassName AsyncBitmapLoader     
 * Description 异步加载网络图片：有缓存直接返回，否则后台下载，完成后在UI线程回调
 */
public class AsyncBitmapLoader {
	/** 所有实例共用的内存缓存，只在UI线程读写 */
	private static final ImageMemoryCache imageCache = new ImageMemoryCache(null);
	/** 每个控件最后请求的地址，列表行复用时只有最后一次请求生效；只在UI线程读写 */
	private static final Map<ImageView, String> latestUrl = new WeakHashMap<ImageView, String>();

	/**
	 * @FunctionName loadBitmap     
	 * @Description 加载图片         
	 * @param imageView 显示图片的控件
	 * @param imageURL 图片地址
	 * @param imageCallBack 后台下载完成后在UI线程回调
	 * @return 已缓存的图片，没有则返回 null
	 */
	public Bitmap loadBitmap(final ImageView imageView, final String imageURL,
			final ImageCallBack imageCallBack) {
		// Recorded before the empty-URL check, so an empty request also cancels any earlier
		// pending callback for this view.
		latestUrl.put(imageView, imageURL);
		if (imageURL == null || "".equals(imageURL)) {
			return null;
		}
		Bitmap bitmap = imageCache.getBitmapFromCache(imageURL);
		if (bitmap != null) {
			return bitmap;
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		Thread thread = new Thread() {
			@Override
			public void run() {
				final Bitmap result = decode(imageURL);
				// A failed download gives no callback; the view keeps whatever it already showed.
				if (result == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						imageCache.addBitmapToCache(imageURL, result);
						// Example: a recycled row asks for A, then for B; when A finishes it is
						// cached, but its callback is skipped because latestUrl holds B.
						if (imageURL.equals(latestUrl.get(imageView)) && imageCallBack != null) {
							imageCallBack.imageLoad(imageView, result);
						}
					}
				});
			}
		};
		// A daemon thread does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
		return null;
	}

	/** 下载并解码一张图片，失败时返回null */
	static Bitmap decode(String url) {
		InputStream is = null;
		try {
			is = DownloadManager.downloadImage(url);
			return BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			MyLog.e("AsyncBitmapLoader", "图片加载失败 " + url, e);
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 图片加载完成的回调
	 */
	public interface ImageCallBack {
		public void imageLoad(ImageView imageView, Bitmap bitmap);
	}
}
