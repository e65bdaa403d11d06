/*
 * Restarts the IM service, stopping it and then starting it, on each action_im_rebootim broadcast
 * (such as those HeartReceiver sends), unless the iscancel flag is set.
 */
package com.cyneno.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyneno.im.ServiceManager;
import com.cyneno.shortrent.service.ShareData;

public class RebootImServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("action_im_rebootim".equals(action)) {
			// When iscancel is true, the service is left as it is.
			boolean iscancel = ShareData.getBool(context, "iscancel");
			if (!iscancel) {
				ServiceManager sm = new ServiceManager(context);
				sm.stopService();
				sm.startService();
			}

		}

	}

}
