package ir.selvarex.kojaraft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * پایش «فوری» پیامک بانکی با گیرندهٔ SMS_RECEIVED.
 *
 * برای هر فرستندهٔ مجاز (و نه مسدود) یک اعلان محلی با متن پیامک نشان می‌دهد.
 * اگر پایشگر یا اعلان‌ها خاموش باشند بی‌درنگ برمی‌گردد.
 */
public class KjSmsReceiver extends BroadcastReceiver {

    private static final String TAG = "kj_sms_one";
    private static final int MAX_BODY = 400;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        SharedPreferences p = KjNotify.prefs(context);
        // Exits before parsing anything when the watcher or app notifications are off.
        if (!p.getBoolean("smsWatchOn", false) || !KjNotify.enabled(context)) return;

        SmsMessage[] messages;
        try {
            messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        } catch (Exception ignored) {
            return;
        }
        if (messages == null || messages.length == 0) return;

        // بخش‌های پیامک چندبخشی بر اساس فرستنده به هم چسبانده می‌شوند.
        Map<String, StringBuilder> bySender = new LinkedHashMap<>();
        // LinkedHashMap keeps first-seen sender order, so notification ids follow that order.
        // Parts are appended in the order the messages arrive.
        for (SmsMessage msg : messages) {
            if (msg == null) continue;
            String sender = KjSmsWorker.normalizeSender(msg.getDisplayOriginatingAddress());
            StringBuilder body = bySender.get(sender);
            if (body == null) {
                body = new StringBuilder();
                bySender.put(sender, body);
            }
            String part = msg.getDisplayMessageBody();
            if (part != null) body.append(part);
        }

        Set<String> senders = set(p.getString("smsSenders", "[]"));
        Set<String> blocked = set(p.getString("smsBlocked", "[]"));
        long now = System.currentTimeMillis();
        boolean notified = false;
        int index = 0;
        // Seconds modulo 1e9 always fits in an int, with room for the added index. For example,
        // 1,234,567,890 s gives 234,567,890.
        int requestBase = (int) ((now / 1000L) % 1_000_000_000L);

        for (Map.Entry<String, StringBuilder> entry : bySender.entrySet()) {
            String sender = entry.getKey();
            // An unknown (empty) sender is skipped. The blocked list wins over the allowed list.
            if (sender.isEmpty() || blocked.contains(sender)) continue;
            // Only the senders list matters here. Keywords are used only by the periodic worker.
            if (!senders.contains(sender)) continue;
            String body = entry.getValue().toString().trim();
            // Bodies over 400 chars are cut to 400 and get an ellipsis appended.
            if (body.length() > MAX_BODY) body = body.substring(0, MAX_BODY) + "…";
            KjNotify.showWithAction(
                context,
                KjNotify.SMS,
                TAG,
                requestBase + index,
                "کجا رفت؟ 💳",
                body,
                "/transactions?unlabeled=1&sync=1&sms=" + now,
                "کجا رفت؟"
            );
            notified = true;
            index++;
        }

        // تا همین لحظه را اعلان‌شده علامت می‌زند تا پایشگر دوره‌ای همین پیامک را دوباره نشمارد.
        if (notified && p.getLong("smsNotifiedUntil", 0L) < now) {
            // The marker is only ever raised here, never lowered. The worker scans only past it,
            // so these messages are not counted again, while later ones still are.
            p.edit().putLong("smsNotifiedUntil", now).apply();
        }
    }

    /**
     * Malformed JSON yields an empty set. Blank entries are dropped.
     */
    private static Set<String> set(String json) {
        Set<String> out = new HashSet<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                String value = arr.optString(i, "").trim();
                if (!value.isEmpty()) out.add(value);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

}
