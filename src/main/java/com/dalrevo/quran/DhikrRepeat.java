/*
 * Runs a repeating dhikr reminder. A JSON config in the "app" preferences ("on", "every" in
 * minutes, "list" of phrase numbers 1..6) drives a one-shot alarm that AdhkarReceiver gets as kind
 * "repeat" and passes to fire, which posts the next phrase and sets the following alarm. apply is
 * the entry point after the config changes: it saves it, cancels the pending alarm, resets the
 * rotation counter and schedules the first alert. The static playing field holds the MediaPlayer
 * currently speaking, shared by playAlarm, play and close so a new sound or the close action stops
 * the old one.
 */
package com.dalrevo.quran;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DhikrRepeat {
  static final String PREFS = "app";
  static final String KEY_CFG = "dhikrRepeatCfg";
  static final String KEY_IDX = "dhikrRepeatIdx";
  static final String KEY_LOUD = "dhikrLoud";
  /**
   * Request code of the repeat alarm; scheduleTest uses REQ + 1 so the test alarm does not replace
   * it.
   */
  static final int REQ = 2400;
  static final String CH = AdhkarReceiver.CH;

  /**
   * RAW and TXT are parallel by index: entry i is the audio and text of phrase number i + 1 in the
   * config list.
   */
  static final int[] RAW = {R.raw.dhikr1, R.raw.dhikr2, R.raw.dhikr3, R.raw.dhikr4, R.raw.dhikr5, R.raw.dhikr6};
  static final String[] TXT = {
    "صلّي على سيدنا محمد", "اذكر الله", "سبّح الله",
    "استغفر الله", "سبحان الله وبحمده", "لا حول ولا قوة إلا بالله"
  };
  /**
   * Lives as long as the process and is shared by every call; null when nothing is playing.
   */
  static MediaPlayer playing = null;
  static { if (RAW.length != TXT.length) throw new IllegalStateException("dhikr table mismatch"); }

  static SharedPreferences sp(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

  static boolean loud(Context c) { try { return sp(c).getBoolean(KEY_LOUD, true); } catch (Exception e) { return true; } }
  static void setLoud(Context c, boolean on) { try { sp(c).edit().putBoolean(KEY_LOUD, on).apply(); } catch (Exception e) {} }

  /**
   * Default when nothing is stored: off, every 10 minutes, all six phrases in order.
   */
  static String load(Context c) { return sp(c).getString(KEY_CFG, "{\"on\":false,\"every\":10,\"list\":[1,2,3,4,5,6]}"); }

  static void apply(Context c, String json) {
    // A null config is stored as an empty string, which cfg cannot parse and turns into an empty
    // object, so the reminder reads as off.
    try { sp(c).edit().putString(KEY_CFG, json == null ? "" : json).apply(); } catch (Exception e) {}
    cancel(c);
    // Cancelling the old alarm and restarting the counter make a new config begin cleanly at the
    // first list entry.
    try { sp(c).edit().putInt(KEY_IDX, 0).apply(); } catch (Exception e) {}
    JSONObject cfg = cfg(c);
    ensureChannels(c);
    if (cfg.optBoolean("on", false) && notifOk(c)) {
      // The interval has a floor of 5 minutes: "every": 2 gives 5, a missing value gives 10.
      long every = Math.max(5, cfg.optInt("every", 10));
      schedule(c, every);
    }
  }

  static JSONObject cfg(Context c) {
    try { return new JSONObject(load(c)); } catch (Exception e) { return new JSONObject(); }
  }

  static void schedule(Context c, long minutes) {
    try {
      AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      Intent i = new Intent(c, AdhkarReceiver.class);
      i.putExtra("kind", "repeat");
      // With the fixed request code, scheduling again replaces the one pending alarm in
      // AlarmManager rather than adding a second.
      PendingIntent pi = PendingIntent.getBroadcast(c, REQ, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      long at = System.currentTimeMillis() + minutes * 60L * 1000L;
      // From API 31 exact alarms need the user's permission; without it the inexact call is used
      // and delivery may be delayed.
      boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
      if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
      else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    } catch (Exception e) {}
  }

  static void scheduleTest(Context c) {
    try {
      AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      Intent i = new Intent(c, AdhkarReceiver.class);
      i.putExtra("kind", "repeat_test");
      PendingIntent pi = PendingIntent.getBroadcast(c, REQ + 1, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      // Fires about 10 seconds from now as kind "repeat_test", which shows a dhikr without
      // checking "on".
      long at = System.currentTimeMillis() + 10_000;
      boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
      if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
      else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    } catch (Exception ex) {}
  }

  static boolean notifOk(Context c) {
    try {
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null || !nm.areNotificationsEnabled()) return false;
      // From API 33 posting also needs the runtime POST_NOTIFICATIONS grant, not only the
      // notification switch.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED;
      return true;
    } catch (Exception e) { return false; }
  }

  static boolean exactOk(Context c) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
      AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
      return am != null && am.canScheduleExactAlarms();
    } catch (Exception e) { return false; }
  }

  static boolean batteryOk(Context c) {
    try {
      PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
      return pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName());
    } catch (Exception e) { return false; }
  }

  static void cancel(Context c) {
    try {
      AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      Intent i = new Intent(c, AdhkarReceiver.class);
      // The lookup Intent has no extras, but PendingIntent matching ignores extras, so the same
      // component and REQ find the "repeat" alarm; FLAG_NO_CREATE gives null when none is pending.
      PendingIntent pi = PendingIntent.getBroadcast(c, REQ, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
      if (pi != null) { am.cancel(pi); pi.cancel(); }
    } catch (Exception e) {}
  }

  /**
   * Returns a 0-based phrase index and advances the stored counter by one. With list [3,5] and
   * counter 4, pos is 4 % 2 = 0, entry 3 gives index 2, and the counter becomes 5. An entry that
   * cannot be read as a number falls back to the first entry, then to 1; an entry outside 1..6
   * gives index 0. With no list, or an empty one, the counter itself cycles 0..5.
   */
  static int next(Context c) {
    JSONObject cfg = cfg(c);
    JSONArray arr = cfg.optJSONArray("list");
    int len = arr == null ? 0 : arr.length();
    int idx = sp(c).getInt(KEY_IDX, 0);
    if (len > 0) {
      int pos = idx % len;
      int num = arr.optInt(pos, arr.optInt(0, 1));
      int r = num - 1;
      if (r < 0 || r > 5) r = 0;
      sp(c).edit().putInt(KEY_IDX, idx + 1).apply();
      return r;
    }
    int r = idx % 6;
    sp(c).edit().putInt(KEY_IDX, idx + 1).apply();
    return r;
  }

  static void fire(Context c) {
    JSONObject cfg = cfg(c);
    // Checking "on" again means an alarm arriving after the reminder was switched off posts
    // nothing and sets no further alarm, ending the chain.
    if (!cfg.optBoolean("on", false)) return;
    int idx = next(c);
    post(c, idx);
    // Each delivery sets the next one-shot alarm, so the repeat continues only while fire keeps
    // running.
    try { schedule(c, Math.max(5, cfg.optInt("every", 10))); } catch (Exception e) {}
  }

  // معرّف قناة مستقلة لكل ذكر
  static String chanId(int idx) { return "dhikr_voice2_" + (idx + 1); }

  /**
   * Six channels, one per phrase, all silent because the voice comes from MediaPlayer.
   */
  static void ensureChannels(Context c) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    for (int i = 0; i < 6; i++) {
      NotificationChannel ch = new NotificationChannel(chanId(i), "تنبيه أذكار بصوت", NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription("تذكير صوتي بالذكر");
      ch.setSound(null, null);
      ch.enableVibration(true);
      ch.setVibrationPattern(new long[]{0, 300, 200, 300});
      ch.setBypassDnd(false);
      nm.createNotificationChannel(ch);
    }
  }

  static void post(Context c, int idx) {
    try {
      if (idx < 0 || idx > 5) idx = 0;
      String txt = TXT[idx];
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      ensureChannels(c);
      Intent open = new Intent(c, MainActivity.class);
      open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // Tapping, or the full-screen intent, opens MainActivity on the athkar screen, sabah tab,
      // whichever phrase was shown.
      open.putExtra("screen", "athkar");
      open.putExtra("tab", "sabah");
      PendingIntent pOpen = PendingIntent.getActivity(c, 77, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      // Each phrase posts to its own channel from chanId, so each phrase's channel settings can
      // differ.
      Notification.Builder nb = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(c, chanId(idx)) : new Notification.Builder(c);
      try { nb.setFullScreenIntent(pOpen, true); } catch (Exception e0) {}
      nb.setContentTitle("ذكر").setContentText(txt)
        .setStyle(new Notification.BigTextStyle().bigText(txt).setBigContentTitle("ذكر"))
        .setSmallIcon(android.R.drawable.ic_popup_reminder)
        .setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.launch_mark))
        .setAutoCancel(true).setContentIntent(pOpen)
        .setPriority(Notification.PRIORITY_MAX).setCategory(Notification.CATEGORY_ALARM).setVisibility(Notification.VISIBILITY_PUBLIC);
      try {
        Intent close = new Intent(c, AdhkarReceiver.class);
        close.putExtra("kind", "dhikr_close");
        PendingIntent pClose = PendingIntent.getBroadcast(c, 78, close, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Icon ic = Icon.createWithResource(c, android.R.drawable.ic_menu_close_clear_cancel);
        // The close action broadcasts kind "dhikr_close", which AdhkarReceiver routes to close to
        // stop the voice and remove this notification.
        nb.addAction(new Notification.Action.Builder(ic, "إغلاق", pClose).build());
      } catch (Exception e0) {}
      // Fixed id 9210: each new dhikr replaces the previous one, and close cancels by the same id.
      nm.notify(9210, nb.build());
      try {
        Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) v.vibrate(new long[]{0, 260, 160, 260}, -1);
      } catch (Exception e0) {}
      // The voice plays only when the loud preference is on; notification and vibration happen
      // either way.
      if (loud(c)) playAlarm(c, idx);
    } catch (Exception e) {}
  }

  static void close(Context c) {
    try {
      // Stops the voice first, then removes notification 9210; each step has its own try, so the
      // second runs even if the first throws.
      if (playing != null) {
        try { playing.stop(); } catch (Exception e) {}
        try { playing.release(); } catch (Exception e) {}
        playing = null;
      }
    } catch (Exception e) {}
    try {
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) nm.cancel(9210);
    } catch (Exception e) {}
  }

  static void playAlarm(Context c, int idx) {
    try {
      if (idx < 0 || idx > 5) idx = 0;
      // Any voice already playing is stopped and released so two phrases never overlap.
      if (playing != null) {
        try { playing.stop(); } catch (Exception e) {}
        try { playing.release(); } catch (Exception e) {}
        playing = null;
      }
      MediaPlayer mp = new MediaPlayer();
      // يُشغَّل على مسار المنبّه
      try { mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()); } catch (Exception e0) {}
      try { mp.setAudioStreamType(android.media.AudioManager.STREAM_ALARM); } catch (Exception e0) {}
      AssetFileDescriptor afd = c.getResources().openRawResourceFd(RAW[idx]);
      if (afd == null) { mp.release(); return; }
      mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      afd.close();
      mp.prepare();
      mp.start();
      // playing is set only after start succeeds; the completion listener clears it only if it
      // still points to this player, so a newer sound started meanwhile keeps its reference.
      playing = mp;
      mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override public void onCompletion(MediaPlayer p) { try { p.release(); } catch (Exception e) {} if (playing == p) playing = null; }
      });
    } catch (Exception e) {}
  }

  /**
   * Same flow as playAlarm but on the notification path and without clamping idx, so callers pass
   * 0..5; preview does the clamping.
   */
  static void play(Context c, int idx) {
    try { if (playing != null) { try { playing.stop(); } catch (Exception e) {} try { playing.release(); } catch (Exception e) {} playing = null; } } catch (Exception e0) {}
    try {
      MediaPlayer mp = new MediaPlayer();
      mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
      AssetFileDescriptor afd = c.getResources().openRawResourceFd(RAW[idx]);
      if (afd == null) { mp.release(); return; }
      mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      afd.close();
      mp.prepare();
      mp.start();
      playing = mp;
      mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override public void onCompletion(MediaPlayer p) { try { p.release(); } catch (Exception e) {} if (playing == p) playing = null; }
      });
    } catch (Exception e) {}
  }

  // معاينة الصوت (idx 0..5)
  static void preview(Context c, int idx) {
    // Clamps to 0..5: 9 becomes 5 and -2 becomes 0.
    int i = Math.max(0, Math.min(5, idx));
    play(c, i);
  }

  // اختبار فوري: يعرض أول ذكر في القائمة لمعرفة هل التنبيه بيوصل
  static void testNow(Context c) {
    try {
      JSONObject cfg = cfg(c);
      JSONArray arr = cfg.optJSONArray("list");
      int idx = 0;
      if (arr != null && arr.length() > 0) {
        // Turns the first list entry into an index and clamps it: 1 gives 0, 0 gives 0, 8 gives 5;
        // the rotation counter is not touched.
        int num = arr.optInt(0, 1);
        idx = Math.max(0, Math.min(5, num - 1));
      }
      post(c, idx);
    } catch (Exception e) {}
  }

  /**
   * Returns a JSON object with notif, exact, battery and on flags, or "{}" if building it throws.
   */
  static String status(Context c) {
    try {
      JSONObject o = new JSONObject();
      o.put("notif", notifOk(c));
      o.put("exact", exactOk(c));
      o.put("battery", batteryOk(c));
      o.put("on", cfg(c).optBoolean("on", false));
      return o.toString();
    } catch (Exception e) { return "{}"; }
  }
}
