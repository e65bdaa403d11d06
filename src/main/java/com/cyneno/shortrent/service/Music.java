/*
 * Plays a short alert sound or vibrates each time the service is started, depending on the ringer
 * mode read at that moment. In normal mode, the intent extra nm picks one of two raw sounds (2 or
 * absent, or 1). A stored phonestate flag switches normal mode from sound to vibration. Silent
 * mode stops the service, vibrate mode only vibrates, and a finished playback stops the service so
 * onDestroy can release the player.
 */
package com.cyneno.shortrent.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.cyneno.shortrent.R;
import com.cyneno.utils.DateUtil;
import com.cyneno.utils.MyLog;

public class Music extends Service {

	private AudioManager am;
	private MediaPlayer mp;
	TipHelper helper;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		MyLog.i("Music", "onCreate() ");
		helper = new TipHelper();
		am = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Read on every start, so a ringer change made after onCreate is honoured.
		int mode = am.getRingerMode();
		if (AudioManager.RINGER_MODE_NORMAL == mode) {
			boolean isphone = ShareData.getBool(this, "phonestate");
			if(isphone){
				TipHelper.Vibrate(this, new long[] { 100, 200, 300 }, false);
			}
			if (intent != null) {
				// 再次启动时先释放上一个播放器
				if (mp != null) {
					mp.release();
					mp = null;
				}
				// Any nm value other than 1 or 2 leaves mp null, so nothing plays and no
				// completion listener is set.
				if(intent.getIntExtra("nm", 2) == 2){
					mp = MediaPlayer.create(Music.this,R.raw.buguliao);
				}else if(intent.getIntExtra("nm", 2) == 1){
					mp = MediaPlayer.create(Music.this,R.raw.baofeng);
				}
				MyLog.i("Music", "onStart()");
				 if(mp!=null){
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player)
					{
						MyLog.i("music","iii播放结束时间:"+DateUtil.currentDatetime());
						// Stopping here triggers onDestroy, which stops and releases this player.
						stopSelf();
					}
				});
				 if(!mp.isPlaying()){
						MyLog.i("music","iii开始播放时间:"+DateUtil.currentDatetime());
					 if(!isphone){
					mp.start();
					 }
				}
					
				}
			}
		} else if (AudioManager.RINGER_MODE_SILENT == mode) {
			// 静音
			stopSelf();
		} else if (AudioManager.RINGER_MODE_VIBRATE == mode) {
			// 震动
			TipHelper.Vibrate(this, new long[] { 100, 200, 300 }, false);
		}

	}

	@Override
	public void onDestroy() {
		MyLog.i("Music", "onDestroy() ");
		super.onDestroy();
		if(mp!=null){
			mp.stop();
			mp.release();
		}
	}

}
