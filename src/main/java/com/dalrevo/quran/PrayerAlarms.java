/*
 * Prayer reminders. The page hands a JSON config ("on", "list" of {at: epoch ms, title, text,
 * sound}) that is kept in the "app" preferences; schedule cancels the alarms of the config it
 * replaces and sets one alarm to AdhkarReceiver, kind "prayer", for each time still to come.
 */
package com.dalrevo.quran;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

// تنبيهات أوقات الصلاة
public class PrayerAlarms {
  static final String KEY_CFG = "prayerCfg";
  static final int REQ = 2600;

  static String load(Context c) { return DhikrRepeat.sp(c).getString(KEY_CFG, "{\"on\":false,\"list\":[]}"); }

  static JSONObject cfg(Context c) {
    try { return new JSONObject(load(c)); } catch (Exception e) { return new JSONObject(); }
  }

  static void schedule(Context c, String json) {
    // نلغي منبّهات الإعداد القديم قبل حفظ الجديد
    JSONArray old = cfg(c).optJSONArray("list");
    for (int i = 0; old != null && i < old.length(); i++) AdhkarAlarms.cancel(c, REQ + i);
    try { DhikrRepeat.sp(c).edit().putString(KEY_CFG, json == null ? "" : json).apply(); } catch (Exception e) {}
    JSONObject cfg = cfg(c);
    JSONArray arr = cfg.optJSONArray("list");
    if (!cfg.optBoolean("on", false) || arr == null) return;
    long now = System.currentTimeMillis();
    for (int i = 0; i < arr.length(); i++) {
      JSONObject o = arr.optJSONObject(i);
      if (o == null || o.optLong("at", 0) <= now) continue;
      Intent in = new Intent(c, AdhkarReceiver.class);
      in.putExtra("kind", "prayer").putExtra("title", o.optString("title"))
        .putExtra("text", o.optString("text")).putExtra("sound", o.optString("sound"));
      AdhkarAlarms.alarm(c, REQ + i, o.optLong("at"), in);
    }
  }
}
