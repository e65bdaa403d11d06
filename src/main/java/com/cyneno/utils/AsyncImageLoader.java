/*
 * An empty class with only a no-argument constructor; it loads nothing itself.
 */
package com.cyneno.utils;

/**
 * ClassName AsyncImageLoader     
 * Description 异步图片加载器。列表适配器只创建它，图片实际由 ImageLoader 与 AsyncBitmapLoader 加载
 */
public class AsyncImageLoader {

	public AsyncImageLoader() {
	}
}
