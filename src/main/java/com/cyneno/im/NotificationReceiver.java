/*
 * Handles action_im_announcement broadcasts by passing the NoticeInfo's sender, content and time
 * to a Notifier. Other actions, including chat, are ignored here.
 */
package com.cyneno.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyneno.models.NoticeInfo;
import com.cyneno.utils.MyLog;

public final class NotificationReceiver extends BroadcastReceiver {

	private static final String LOGTAG = "NotificationReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.d(LOGTAG, "NotificationReceiver.onReceive()...");
		String action = intent.getAction();
		MyLog.d(LOGTAG, "action=" + action);
		
		//只有广播是需要显示的，聊天不用显示
		if ("action_im_announcement".equals(action)) {
			// Reads the "notify" extra set by NotificationPacketListener; if it is missing,
			// announce is null and the next calls throw NullPointerException.
			NoticeInfo announce = (NoticeInfo) intent.
				getSerializableExtra("notify");
			Notifier notifier = new Notifier(context,announce);
			notifier.notify(announce.getP_from(),announce.getContents(),
				announce.getP_time());
		}
	}

}
