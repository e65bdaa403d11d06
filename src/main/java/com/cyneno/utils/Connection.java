package com.cyneno.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * 
 * ClassName Connection     
 * Description TODO 获取网络连接状态                   
 */
public class Connection {
	
	/**
	 * @FunctionName isNetWork     
	 * @Description TODO 判断是否有wifi或者其他连接。        
	 * @param context
	 * @return
	 */
	public static boolean isNetWork(Context context) {
		boolean flag = false;
		WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
	    // Wi-Fi counts as connected only while it is joined to a network (networkId -1 means it is
	    // off or not joined); otherwise the ConnectivityManager check decides.
	    if (mWifiInfo == null || mWifiInfo.getNetworkId() == -1) {
	    	MyLog.d("wifi", " wifi info is null");
	    	flag =  isOtherNet(context);
	    } else{
	    	MyLog.d("wifi", " wifi info is " + mWifiInfo.toString()); 
	    	flag = true;
	    }
	    return flag;
	}
	
	/**
	 * @FunctionName isOtherNet     
	 * @Description TODO 判断其他连接状态，连接返回true，否则返回false。        
	 * @param context
	 * @return
	 */
	public static boolean isOtherNet(Context context) {
		ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo infonet = conManager.getActiveNetworkInfo();
		// A null active network means no connection, so this returns false instead of throwing.
		if (infonet != null && infonet.isConnected()) {
			String infotype = "null";
			if (infonet != null) {
				infotype = infonet.toString();
			}
			Log.d("wifi", "infonet is :" + infotype);
			return true;
		} else {
			return false;
		}
	}
}
