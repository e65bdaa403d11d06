/*
 * Posts a status-bar notification for an incoming message. The constructor captures the context,
 * the message's NoticeInfo, a private preferences store and the notification service. Each notify
 * call builds a notification whose tap opens MainTabActivity with the NoticeInfo's p_type, posts
 * it under a random id, and then stores that id in the preferences store.
 */
package com.cyneno.im;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.cyneno.models.NoticeInfo;
import com.cyneno.shortrent.R;
import com.cyneno.shortrent.activities.MainTabActivity;
import com.cyneno.utils.MyLog;

import java.util.Random;

public class Notifier {

    private static final String LOGTAG = "Notifier";

    /**
     * Shared by all instances and seeded with the clock, so ids come from one sequence per
     * process. If two ids collide, the later notify replaces the earlier notification.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    private Context context;
    private SharedPreferences sharedPrefs;
    private NotificationManager notificationManager;
    private NoticeInfo info;

    public Notifier(Context context,NoticeInfo info) {
        this.context = context;
        this.info = info;
        this.sharedPrefs = context.getSharedPreferences("noticeid",
                Context.MODE_PRIVATE);
        this.notificationManager = (NotificationManager)context.getSystemService(
            Context.NOTIFICATION_SERVICE);
    }


    /**
     * Only p_content is shown, as both the ticker text and the body text. The title is empty, and
     * p_from and p_time are only logged.
     */
    public void notify(String p_from,String p_content,String p_time) {
        MyLog.d(LOGTAG, "notify()...");
        MyLog.d(LOGTAG, "p_from="+p_from);
        MyLog.d(LOGTAG, "p_content="+p_content);
        MyLog.d(LOGTAG, "p_time="+p_time);

        // Create the notification to be displayed.
        Notification notification = new Notification();
        notification.icon = getNotificationIcon();
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.when = System.currentTimeMillis();
        // The LED blinks green, 300 ms on and 1000 ms off, which takes effect through the
        // FLAG_SHOW_LIGHTS set below.
        notification.ledARGB = Color.GREEN;
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.tickerText = p_content;
        // Intent for the pop-up
        Intent clickIntent = new Intent(context, MainTabActivity.class);
        // p_type comes from the NoticeInfo given at construction, not from the arguments, so every
        // notify call on one Notifier carries the same type.
        String p_type=info.getP_type();
        clickIntent.putExtra("p_type", p_type);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		clickIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		clickIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		clickIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		clickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

	    // With request code 0 and FLAG_UPDATE_CURRENT, all these notifications share one
	    // PendingIntent whose extras are replaced by the latest call, so tapping an older
	    // notification delivers the newest p_type.
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
	            clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	    notification.setLatestEventInfo(context,
	    		"", p_content, contentIntent);

	    // Each notification gets a random id, recorded in preferences so that TabNoti can cancel it.
	    int noticeid = random.nextInt();

	    // Send the notification.
	    notificationManager.notify(noticeid,
	        notification);

	    // The id becomes the preference key, and commit writes it synchronously on the calling
	    // thread.
	    SharedPreferences.Editor ed = sharedPrefs.edit();
	    ed.putString(""+noticeid, "");
	    ed.commit();
    }



    private int getNotificationIcon() {
        return R.drawable.pig_logo;
    }
}
