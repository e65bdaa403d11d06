/*
 * Loads list images into ImageView rows: addTask shows a cached bitmap or a default resource at
 * once, then queues a decode on a three-thread pool, optionally rounds the corners, and posts the
 * result to the main looper. That posted step stores the bitmap in the memory cache and sets it
 * only if the view still carries the same URL tag. lock and unlock share one monitor that holds
 * workers before they start decoding, so a scrolling list can pause loading.
 */
package com.cyneno.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * ClassName ImageLoader     
 * Description 列表图片加载器(单例)：先显示默认图，后台下载后显示；列表滑动时可暂停加载
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";
	private static ImageLoader instance;

	/** 缓存，只在UI线程读写 */
	private final ImageMemoryCache imageCache;
	/**
	 * Daemon threads, so pending downloads never keep the process alive; at most three decode at
	 * once and the rest wait in the queue.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, TAG);
			thread.setDaemon(true);
			return thread;
		}
	});
	private final Object lockObject = new Object();
	/**
	 * Guarded by lockObject; true while loading is paused.
	 */
	private boolean locked = false;

	private ImageLoader(Context context) {
		imageCache = new ImageMemoryCache(context);
	}

	/**
	 * @FunctionName getInstance     
	 * @Description 取得唯一实例         
	 * @param context
	 * @return
	 */
	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null) {
			// Only the application context is kept, because the instance lives as long as the
			// process.
			instance = new ImageLoader(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * @FunctionName addTask     
	 * @Description 为控件加载图片：立即显示默认图，下载完成后显示图片。控件以地址为 tag，复用的控件只显示最后一次请求的图片         
	 * @param url 图片地址
	 * @param imageView 显示图片的控件
	 * @param round 是否切圆角
	 * @param radius 圆角半径
	 * @param defaultResId 默认图片
	 */
	public void addTask(final String url, final ImageView imageView, final boolean round,
			final int radius, int defaultResId) {
		imageView.setTag(url);
		// Rounded and plain copies of one image are cached apart, and each radius separately: for
		// "a.png" with radius 8 the key is "a.png#8".
		final String key = round ? url + "#" + radius : url;
		Bitmap cached = url == null ? null : imageCache.getBitmapFromCache(key);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageResource(defaultResId);
		if (url == null || "".equals(url)) {
			return;
		}
		// The cache and the view are touched only on the main thread, so the worker posts its
		// result there.
		final Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Blocks while lock() is in force; an interrupt ends the wait and the task goes
				// on.
				waitUnlock();
				// 控件已换成别的图片，不再下载
				if (!url.equals(imageView.getTag())) {
					return;
				}
				Bitmap bitmap = AsyncBitmapLoader.decode(url);
				if (bitmap == null) {
					return;
				}
				if (round) {
					bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, radius);
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The bitmap is cached even if the view was reused meanwhile, so the next
						// request for this key needs no download.
						imageCache.addBitmapToCache(key, result);
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	/**
	 * 暂停加载(列表滑动时)
	 */
	public void lock() {
		synchronized (lockObject) {
			locked = true;
		}
	}

	/**
	 * 恢复加载
	 */
	public void unlock() {
		synchronized (lockObject) {
			locked = false;
			// Wakes every worker parked in waitUnlock.
			lockObject.notifyAll();
		}
	}

	private void waitUnlock() {
		synchronized (lockObject) {
			while (locked) {
				try {
					lockObject.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
