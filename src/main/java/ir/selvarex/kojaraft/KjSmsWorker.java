package ir.selvarex.kojaraft;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;

/**
 * پایشگر دوره‌ای پیامک بانکی — فقط وقتی کاربر روشنش کرده کار می‌کند.
 *
 * پیامک‌های تازه از فرستنده‌های مجاز (یا با کلمه‌کلیدهای انتخابی) را می‌شمارد و «یک»
 * اعلان با شمارش می‌دهد؛ هیچ متن پیامکی در اعلان درج نمی‌شود. فرستنده‌های مسدود نادیده
 * گرفته می‌شوند.
 */
public class KjSmsWorker extends Worker {

    private static final int MAX_SCAN = 500;

    public KjSmsWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context c = getApplicationContext();
        SharedPreferences p = KjNotify.prefs(c);
        if (!p.getBoolean("smsWatchOn", false)) return Result.success();
        // Without READ_SMS the run ends as a success and the marker is not advanced. Every path
        // returns success, so WorkManager never retries.
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.READ_SMS)
            != PackageManager.PERMISSION_GRANTED) return Result.success();

        // مرز پیمایش: بیشینهٔ smsSince و آخرین زمانِ اعلان‌شده.
        long since = Math.max(p.getLong("smsSince", 0L), p.getLong("smsNotifiedUntil", 0L));
        // With no stored start point, the first run only records the current time.
        if (since <= 0) {
            // بار اول بدون اعلان: فقط از همین لحظه به بعد پایش می‌شود.
            p.edit().putLong("smsNotifiedUntil", System.currentTimeMillis()).apply();
            return Result.success();
        }
        Set<String> senders = set(p.getString("smsSenders", "[]"));
        Set<String> blocked = set(p.getString("smsBlocked", "[]"));
        Set<String> keywords = set(p.getString("smsKeywords", "[]"));

        int count = 0;
        long peak = since;
        String[] cols = { Telephony.TextBasedSmsColumns.ADDRESS, Telephony.TextBasedSmsColumns.BODY,
            Telephony.TextBasedSmsColumns.DATE };
        try (Cursor cur = c.getContentResolver().query(
            Uri.parse("content://sms/inbox"), cols,
            Telephony.TextBasedSmsColumns.DATE + " > ?", new String[] { String.valueOf(since) },
            Telephony.TextBasedSmsColumns.DATE + " DESC")) {
            int scanned = 0;
            // Rows come newest first and at most 500 are read. Older rows past the cap fall below
            // the advanced marker and are never counted.
            while (cur != null && cur.moveToNext() && scanned++ < MAX_SCAN) {
                String sender = normalizeSender(cur.getString(0));
                String body = cur.getString(1);
                long ts = cur.getLong(2);
                // The marker advances even for blocked or unmatched messages.
                if (ts > peak) peak = ts;
                if (blocked.contains(sender)) continue;
                if (senders.contains(sender) || hasKeyword(body, keywords)) count++;
            }
        } catch (Exception ignored) {
            return Result.success();
        }

        // Written even when count is 0, so each message is considered only once.
        p.edit().putLong("smsNotifiedUntil", peak).apply();
        // فقط یک اعلان با شمارش — هیچ متنی از پیامک بیرون نمی‌رود.
        if (count > 0) {
            // Formatted with the fa locale, so the count's digits follow that locale.
            String text = String.format(new Locale("fa"), "%d", count) + " پیامک بانکی تازه رسیده 💳";
            // The fixed ID_SMS makes each run replace the previous count notification.
            KjNotify.show(c, KjNotify.SMS, null, KjNotify.ID_SMS,
                text, "بزن تا ثبت بشن و بگی هر کدوم چی بوده؛ تا یادت هست!",
                "/transactions?unlabeled=1&sync=1");
        }
        return Result.success();
    }

    static Set<String> set(String json) {
        Set<String> out = new HashSet<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                String s = arr.optString(i, "").trim();
                if (!s.isEmpty()) out.add(s);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Plain case-sensitive substring match. An empty keyword set never matches.
     */
    static boolean hasKeyword(String body, Set<String> keywords) {
        if (body == null) return false;
        for (String k : keywords) if (body.contains(k)) return true;
        return false;
    }

    /** ارقام لاتین، حذف فاصله/خط تیره/+ و کد کشور ۹۸، حروف کوچک. */
    static String normalizeSender(String raw) {
        // Persian and Arabic-Indic digits become Latin, and spaces, '-' and '+' are dropped. For
        // example, "+98 ۹۱۲-000" becomes "0912000".
        if (raw == null) return "";
        StringBuilder b = new StringBuilder();
        for (char ch : raw.toCharArray()) {
            if (ch >= '۰' && ch <= '۹') ch = (char) (ch - '۰' + '0');
            else if (ch >= '٠' && ch <= '٩') ch = (char) (ch - '٠' + '0');
            if (Character.isWhitespace(ch) || ch == '-' || ch == '+') continue;
            b.append(ch);
        }
        String d = b.toString();
        // Any value starting with 98 is rewritten, e.g. "9820" becomes "020". Letters are
        // lowercased, so "Bank-X" becomes "bankx".
        if (d.startsWith("0098")) d = "0" + d.substring(4);
        else if (d.startsWith("98")) d = "0" + d.substring(2);
        return d.toLowerCase(Locale.ROOT);
    }
}
