package com.cyneno.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * ClassName ImageMemoryCache     
 * Description  缓存图片
 */
public class ImageMemoryCache {
	/**
	 * Entries are never removed, so every added bitmap stays referenced for as long as this cache
	 * does.
	 */
	private Map<String,Bitmap> map;
	
	private Context context;
	
	/**
	 * @Description TODO 构造方法
	 * @param context
	 */
	public ImageMemoryCache(Context context) {
		this.context=context;
		//这里采用Map来进行缓存
		map=new HashMap<String, Bitmap>();
	}
	
	/**
	 * @FunctionName getBitmapFromCache     
	 * @Description TODO 从缓存中获取Bitmap        
	 * @param url
	 * @return
	 */
	public Bitmap getBitmapFromCache(String url){
		return map.get(url);
	}
	
	/**
	 * @FunctionName addBitmapToCache     
	 * @Description TODO 将Bitmap添加到缓存        
	 * @param url
	 * @param result
	 */
	public void addBitmapToCache(String url,Bitmap result){
		// Adding a url that is already present replaces the earlier bitmap.
		map.put(url, result);
	}	
}
