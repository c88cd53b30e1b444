/*
 * Connects the web app to the native notification features through Capacitor. It covers permission
 * and status reports, the URL carried by a tapped notification, background transaction sync, the
 * daily reminder, SMS watcher settings, access to the bank-notification listener, and the sound
 * for each channel. All settings are stored in the SharedPreferences returned by KjNotify.prefs,
 * where the workers and receivers read them later. enqueueWorkers is static so that
 * KjNotifyReceiver can call it without a plugin instance, re-registering the periodic jobs after
 * any broadcast that is not the daily alarm.
 */
package ir.selvarex.kojaraft;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.concurrent.TimeUnit;

/**
 * API جاوااسکریپت اعلان‌های KjNotify.
 */
@CapacitorPlugin(
    name = "KjNotify",
    permissions = {
        @Permission(alias = "notify", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class KjNotifyPlugin extends Plugin {

    // Unique work names. The same string is used to enqueue and to cancel, so a job can only be
    // reached by the name it was enqueued under.
    private static final String SYNC_WORK = "kj_notify_sync";
    private static final String SMS_WORK  = "kj_sms_watch";

    /** url‌ای که با کلیک روی اعلان وارد شده — تا وقتی وب‌اپ getLaunch را صدا نزده نگهش می‌داریم. */
    private String launchUrl;

    @Override
    public void load() {
        // Channels are created before any notification can be posted. On a cold start, the
        // activity's launch intent may already hold the URL of a tapped notification.
        KjNotify.ensureChannels(getContext());
        Activity a = getActivity();
        if (a != null) keep(a.getIntent());
    }

    /** url همراه intent تازه را (اگر داشت) نگه می‌دارد و رویداد open را می‌فرستد. */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        // Returning true from keep means a non-null URL was taken. With true as the third
        // argument, Capacitor retains the "open" event until a listener consumes it, so it is not
        // lost if JS registers late.
        super.handleOnNewIntent(intent);
        if (keep(intent)) {
            JSObject d = new JSObject();
            d.put("url", launchUrl);
            notifyListeners("open", d, true);
        }
    }

    // Removes the extra after reading it, so the same intent is not taken twice. If the extra is
    // present but its value is null, any URL still pending is overwritten with null and false is
    // returned.
    private boolean keep(Intent intent) {
        if (intent == null) return false;
        if (!intent.hasExtra(KjNotify.EXTRA_URL)) return false;
        launchUrl = intent.getStringExtra(KjNotify.EXTRA_URL);
        intent.removeExtra(KjNotify.EXTRA_URL);
        return launchUrl != null;
    }

    /** url نگه‌داشته‌شده را (اگر بود) برمی‌گرداند و پاکش می‌کند. */
    @PluginMethod
    public void getLaunch(PluginCall call) {
        // Read-once: the first call returns the URL, and any later call returns an empty object
        // until a new intent arrives.
        JSObject d = new JSObject();
        if (launchUrl != null) d.put("url", launchUrl);
        launchUrl = null;
        call.resolve(d);
    }

    // ─────────────── وضعیت و مجوزها ───────────────

    private JSObject statusObject() {
        Context c = getContext();
        JSObject s = new JSObject();
        s.put("enabled", KjNotify.enabled(c));

        String perm;
        // Android 13 and later uses the runtime permission state, lowercased. Older versions have
        // no runtime permission, so the state is derived from whether notifications are enabled
        // for the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perm = getPermissionState("notify").toString().toLowerCase();
        } else {
            perm = KjNotify.enabled(c) ? "granted" : "denied";
        }
        s.put("permission", perm);
        s.put("exactAlarm", KjNotify.canExact(c));

        JSObject ch = new JSObject();
        // These four ids are the channel ids also used by sounds; KjNotify.channelOn is queried
        // for each one.
        for (String id : new String[] { "share", "daily", "sms", "general" }) {
            ch.put(id, KjNotify.channelOn(c, id));
        }
        s.put("channels", ch);
        return s;
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(statusObject());
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // Below Android 13, or when the permission is already granted, the method skips the dialog
        // and resolves at once with the current status.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getPermissionState("notify") == PermissionState.GRANTED) {
            call.resolve(statusObject());
            return;
        }
        // The string "permissionResult" must match the name of the @PermissionCallback method, or
        // Capacitor cannot find the callback.
        requestPermissionForAlias("notify", call, "permissionResult");
    }

    @PermissionCallback
    private void permissionResult(PluginCall call) {
        call.resolve(statusObject());
    }

    /** صفحهٔ تنظیمات اعلان‌های همین اپ در اندروید. */
    @PluginMethod
    public void openSettings(PluginCall call) {
        // Falls back to the general app-details screen if the notification-settings screen cannot
        // be started. The fallback call is not guarded.
        try {
            Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception e) {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getContext().getPackageName(), null));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        }
        call.resolve();
    }

    /** Android 12+: صفحهٔ «اجازهٔ آلارم دقیق» — پس از برگشت وضعیت را دوباره باید بخوانی. */
    @PluginMethod
    public void requestExactAlarm(PluginCall call) {
        // Runs only on Android 12 and later, and only when exact alarms are not yet allowed.
        // Failures are swallowed, and the call resolves with no data, so the caller must call
        // status afterwards to see the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !KjNotify.canExact(getContext())) {
            try {
                Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + getContext().getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            } catch (Exception ignored) {
            }
        }
        call.resolve();
    }

    // ─────────────── سینک تراکنش‌ها (جاب زمان‌بند) ───────────────

    /**
     * url: آدرس کامل https اندپوینت همگام؛ null یا غیر https = سینک قطع.
     * deviceKey: کلید دستگاه؛ خالی = سینک قطع.
     * headers: هدرهای اضافه برای درخواست سینک.
     */
    @PluginMethod
    public void configureSync(PluginCall call) {
        Context c = getContext();
        String url = call.getString("url");
        String key = call.getString("deviceKey");
        SharedPreferences p = KjNotify.prefs(c);

        if (url == null || !url.startsWith("https://") || key == null || key.isEmpty()) {
            p.edit().remove("syncUrl").remove("deviceKey").remove("syncHeaders").apply();
            WorkManager.getInstance(c).cancelUniqueWork(SYNC_WORK);
            call.resolve();
            return;
        }

        // Headers default to an empty object and are stored as JSON text.
        JSObject headers = call.getObject("headers", new JSObject());
        p.edit()
            .putString("syncUrl", url)
            .putString("deviceKey", key)
            .putString("syncHeaders", headers.toString())
            .apply();
        // update=false applies KEEP, so an already-scheduled job keeps its timing. syncSoon covers
        // the immediate pass instead.
        enqueueWorkers(c, false);
        syncSoon(); // همین الان هم یک دور سینک
        call.resolve();
    }

    /** همین الان یک دور سینک پس‌زمینه اجرا شود. */
    @PluginMethod
    public void syncNow(PluginCall call) {
        syncSoon();
        call.resolve();
    }

    private void syncSoon() {
        // The application context avoids holding the activity. A plain thread keeps the network
        // work off the thread this plugin method was called on.
        Context ctx = getContext().getApplicationContext();
        new Thread(() -> KjSyncWorker.sync(ctx)).start();
    }

    /** ثبت/به‌روزرسانی کارهای دوره‌ای؛ گیرندهٔ Boot هم همین را صدا می‌زند. */
    static void enqueueWorkers(Context c, boolean update) {
        SharedPreferences p = KjNotify.prefs(c);
        WorkManager wm = WorkManager.getInstance(c);
        // update=true cancels and re-enqueues the existing jobs. false leaves running jobs
        // untouched and only adds missing ones.
        ExistingPeriodicWorkPolicy policy = update ? ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE
            : ExistingPeriodicWorkPolicy.KEEP;

        // This only enqueues the sync job. When syncUrl is absent it is not cancelled here;
        // configureSync does that.
        if (p.getString("syncUrl", null) != null) {
            // 15 minutes is WorkManager's minimum periodic interval. The job waits for any
            // connected network.
            PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(KjSyncWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
            wm.enqueueUniquePeriodicWork(SYNC_WORK, policy, req);
        }

        // The SMS job runs hourly with no constraints, and its job is cancelled whenever the
        // watcher is off.
        if (p.getBoolean("smsWatchOn", false)) {
            PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(KjSmsWorker.class, 60, TimeUnit.MINUTES).build();
            wm.enqueueUniquePeriodicWork(SMS_WORK, policy, req);
        } else {
            wm.cancelUniqueWork(SMS_WORK);
        }
    }

    // ─────────────── یادآور روزانه ───────────────

    @PluginMethod
    public void setDaily(PluginCall call) {
        Context c = getContext();
        // Missing values default to 22:00, then both are clamped: hour 25 becomes 23, and minute
        // -5 becomes 0.
        int h = call.getInt("hour", 22);
        int m = call.getInt("minute", 0);
        h = Math.max(0, Math.min(23, h));
        m = Math.max(0, Math.min(59, m));
        // A missing "on" reads as false, so every call rewrites the enabled flag.
        KjNotify.prefs(c).edit()
            .putBoolean("dailyOn", Boolean.TRUE.equals(call.getBoolean("on", false)))
            .putInt("dailyHour", h)
            .putInt("dailyMinute", m)
            .apply();
        // apply() updates the in-memory preferences at once, so scheduleDaily already sees the new
        // values.
        KjNotify.scheduleDaily(c);
        // Resolves the call with the stored values, clamped where needed, through getDaily.
        getDaily(call);
    }

    @PluginMethod
    public void getDaily(PluginCall call) {
        SharedPreferences p = KjNotify.prefs(getContext());
        JSObject r = new JSObject();
        r.put("on", p.getBoolean("dailyOn", false));
        r.put("hour", p.getInt("dailyHour", 22));
        r.put("minute", p.getInt("dailyMinute", 0));
        call.resolve(r);
    }

    /** پیش‌نمایش فوری اعلان روزانه (برای دکمهٔ «پیش‌نمایش»). */
    @PluginMethod
    public void testDaily(PluginCall call) {
        KjNotify.showDaily(getContext());
        call.resolve();
    }

    // ─────────────── پایشگر پیامک (اختیاری) ───────────────

    /**
     * تنظیم پایشگر. فقط آن فیلدهایی ذخیره می‌شوند که داده شده‌اند.
     * فرستنده‌ها نرمال (ارقام لاتین، بدون فاصله/خط تیره/کد کشور) ذخیره شوند.
     */
    @PluginMethod
    public void setSmsWatch(PluginCall call) {
        Context c = getContext();
        SharedPreferences.Editor e = KjNotify.prefs(c).edit();
        // Partial update: a field is written only if it was passed. since is written only when
        // positive, and keywords are stored as given, without sender normalization.
        Boolean on = call.getBoolean("on");
        if (on != null) e.putBoolean("smsWatchOn", on);
        Long since = call.getLong("since");
        if (since != null && since > 0) e.putLong("smsSince", since);
        JSArray senders = call.getArray("senders");
        if (senders != null) e.putString("smsSenders", normalized(senders).toString());
        JSArray blocked = call.getArray("blocked");
        if (blocked != null) e.putString("smsBlocked", normalized(blocked).toString());
        JSArray keywords = call.getArray("keywords");
        if (keywords != null) e.putString("smsKeywords", keywords.toString());
        e.apply();

        // Runs on every call, whichever fields were given.
        KjNotify.cancelSms(c);
        // Workers are re-evaluated only when "on" was passed. With KEEP, an existing hourly job
        // keeps its timing.
        if (on != null) enqueueWorkers(c, false);
        call.resolve();
    }

    private static JSArray normalized(JSArray senders) {
        JSArray out = new JSArray();
        // Missing or non-string entries become "" before normalization, so the output array always
        // has the same length as the input.
        for (int i = 0; i < senders.length(); i++) out.put(KjSmsWorker.normalizeSender(senders.optString(i, "")));
        return out;
    }

    // ─────────────── شناسایی پیامک بانکی از طریق اعلان بانک‌ها (KjBankNoticeListener) ───────────────

    @PluginMethod
    public void appNoticeAccess(PluginCall call) {
        JSObject r = new JSObject();
        r.put("granted", KjBankNoticeListener.hasAccess(getContext()));
        call.resolve(r);
    }

    @PluginMethod
    public void openAppNoticeAccess(PluginCall call) {
        try {
            Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception e) {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getContext().getPackageName(), null));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        }
        call.resolve();
    }

    /** اعلان‌های بانکی ثبت‌شده از since به بعد. */
    @PluginMethod
    public void appNotices(PluginCall call) {
        // The default of 0 asks for every notice stored by KjBankNoticeListener.
        long since = call.getLong("since", 0L);
        JSObject r = new JSObject();
        r.put("messages", KjBankNoticeListener.read(getContext(), since));
        call.resolve(r);
    }

    // ─────────────── صدای اعلان‌ها ───────────────

    @PluginMethod
    public void sounds(PluginCall call) {
        Context c = getContext();
        JSObject s = new JSObject();
        for (String ch : new String[] { "share", "daily", "sms", "general" }) {
            s.put(ch, KjNotify.soundTitle(c, ch));
        }
        call.resolve(s);
    }

    /** انتخابگر صدای سیستم برای یک کانال. */
    @PluginMethod
    public void pickSound(PluginCall call) {
        // When no channel is given, both the picker and the result callback fall back to
        // "general".
        String ch = call.getString("channel", "general");
        String current = KjNotify.soundOf(getContext(), ch); // null=پیش‌فرض، ""=خاموش، 'uri'=سفارشی
        // The preselected entry follows the stored state: null shows the system default
        // notification sound, "" shows Silent with a null URI, and anything else is parsed as a
        // URI.
        Intent pick = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "صدای اعلان")
            .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                current == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) :
                current.isEmpty() ? null : Uri.parse(current));
        // "soundResult" must match the name of the @ActivityCallback method below.
        startActivityForResult(call, pick, "soundResult");
    }

    @ActivityCallback
    private void soundResult(PluginCall call, ActivityResult result) {
        // If the saved call cannot be restored there is nothing to resolve, so the method returns.
        if (call == null) return;
        String ch = call.getString("channel", "general");
        // On cancel, the stored sound is unchanged, but the current title is still resolved.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri uri = result.getData().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // خالی اگر «خاموش»؛ پیش‌فرض سیستم null (یعنی پیش‌فرض کانال).
            String stored = uri == null ? "" : RingtoneManager.isDefault(uri) ? null : uri.toString();
            KjNotify.setSound(getContext(), ch, stored);
        }
        JSObject r = new JSObject();
        r.put("title", KjNotify.soundTitle(getContext(), ch));
        call.resolve(r);
    }
}
