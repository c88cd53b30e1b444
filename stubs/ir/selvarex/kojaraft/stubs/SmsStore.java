package ir.selvarex.kojaraft.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * Stand-in for the phone's SMS store and radio, which Robolectric does not have.
 *
 * The store is a content provider for authority "sms" whose inbox is an SQLite table (_id, address, body, date): the
 * caller's projection, selection with its args and sort order are applied by SQLite, and insert puts a message in.
 * received() builds an SMS_RECEIVED intent with real SMS-DELIVER PDUs (UCS-2, split in concatenated parts when long),
 * as the radio hands them to the app.
 */
public class SmsStore extends ContentProvider {
  public static final Uri INBOX = Uri.parse("content://sms/inbox");
  private SQLiteDatabase db;

  @Override public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT, date INTEGER)");
    return true;
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    return db.query("inbox", projection, selection, args, null, null, order);
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    return ContentUris.withAppendedId(uri, db.insert("inbox", null, values));
  }

  @Override public int delete(Uri uri, String selection, String[] args) { return db.delete("inbox", selection, args); }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return db.update("inbox", values, selection, args);
  }

  @Override public String getType(Uri uri) { return "vnd.android.cursor.dir/sms"; }

  /** An SMS_RECEIVED broadcast from a numeric sender, as the radio delivers it. */
  public static Intent received(String sender, String text) {
    int per = text.length() <= 70 ? 70 : 67, parts = (text.length() + per - 1) / per;
    Object[] pdus = new Object[parts];
    for (int i = 0; i < parts; i++) {
      pdus[i] = pdu(sender, text.substring(i * per, Math.min(text.length(), (i + 1) * per)), parts > 1 ? i + 1 : 0, parts);
    }
    return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", pdus).putExtra("format", "3gpp");
  }

  private static byte[] pdu(String sender, String part, int seq, int parts) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    String digits = sender.replaceAll("[^0-9]", "");
    o.write(0);                                   // no service centre address
    o.write(seq > 0 ? 0x44 : 0x04);               // SMS-DELIVER, no more messages, user data header when in parts
    o.write(digits.length());
    o.write(sender.startsWith("+") ? 0x91 : 0x81);
    for (int i = 0; i < digits.length(); i += 2) {
      int lo = digits.charAt(i) - '0', hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
      o.write(hi << 4 | lo);
    }
    o.write(0);                                   // protocol id
    o.write(0x08);                                // UCS-2
    ZonedDateTime t = ZonedDateTime.now(ZoneOffset.UTC);
    for (int v : new int[] {t.getYear() % 100, t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond(), 0}) {
      o.write(v % 10 << 4 | v / 10);
    }
    byte[] ud = part.getBytes(StandardCharsets.UTF_16BE);
    o.write(ud.length + (seq > 0 ? 6 : 0));
    if (seq > 0) o.writeBytes(new byte[] {5, 0, 3, 42, (byte) parts, (byte) seq});
    o.writeBytes(ud);
    return o.toByteArray();
  }
}
