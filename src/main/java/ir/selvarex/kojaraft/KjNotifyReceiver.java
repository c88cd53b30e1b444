package ir.selvarex.kojaraft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * زمان‌بند روزانه. هر بار شلیک، بلافاصله برای فردا هم کوک می‌کند.
 * Boot/به‌روزرسانی اپ (کوک‌ها با ری‌استارت پاک می‌شوند) هم همین‌جا عودت داده می‌شوند.
 */
public class KjNotifyReceiver extends BroadcastReceiver {

    public static final String ACTION_DAILY = "ir.selvarex.kojaraft.NOTIFY_DAILY";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (ACTION_DAILY.equals(action)) {
            // The daily notice shows only while dailyOn, but rescheduling happens either way.
            if (KjNotify.prefs(context).getBoolean("dailyOn", false)) {
                KjNotify.showDaily(context);
            }
            KjNotify.scheduleDaily(context); // فردا
        } else {
            // هر اکشن دیگر (مثل Boot یا به‌روزرسانی اپ)
            KjNotify.scheduleDaily(context);
            // Any action other than the daily one, including none, reschedules the alarm and
            // re-enqueues jobs without replacing those already queued.
            KjNotifyPlugin.enqueueWorkers(context, false);
        }
    }
}
