/*
 * Handles each broadcast sent to this receiver and branches on the "kind" extra. The three dhikr
 * kinds go straight to DhikrRepeat. Any other kind, when AdhkarAlarms reports reminders enabled,
 * builds a high-priority notification from the title, text, screen and tab extras, vibrates, and
 * plays an optional asset sound. Tapping the notification opens MainActivity with the same screen
 * and tab. For kind "adhkar" the receiver then asks AdhkarAlarms to schedule again from its stored
 * config.
 */
package com.dalrevo.quran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;

// يستقبل تنبيهات الأذكار والصلاة ويعرض إشعار، ويحوّل تنبيهات تكرار الذكر إلى DhikrRepeat.
public class AdhkarReceiver extends BroadcastReceiver {
  static final String CH = "adhkar_reminders";

  @Override public void onReceive(Context ctx, Intent intent) {
    String kind = intent.getStringExtra("kind");
    // The dhikr kinds return before the enabled check, so they run even when adhkar reminders are
    // off; any exception from DhikrRepeat is caught and dropped.
    if ("repeat".equals(kind)) { try { DhikrRepeat.fire(ctx); } catch (Exception e) {} return; }
    if ("repeat_test".equals(kind)) { try { DhikrRepeat.testNow(ctx); } catch (Exception e) {} return; }
    if ("dhikr_close".equals(kind)) { try { DhikrRepeat.close(ctx); } catch (Exception e) {} return; }
    // This return also skips the rescheduling step at the end, so while disabled the adhkar alarm
    // is not set again.
    if (!AdhkarAlarms.isEnabled(ctx)) return;
    String title = intent.getStringExtra("title");
    String text  = intent.getStringExtra("text");
    String screen= intent.getStringExtra("screen");
    String tab   = intent.getStringExtra("tab");
    String sound = intent.getStringExtra("sound");        // يُشغَّل من assets/audio/<sound>.mp3
    try {
      if (title == null || title.length() == 0) title = "تنبيه";
      if (text  == null) text = "";
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      // Channels exist only from API 26; creating one whose id already exists keeps the sound and
      // vibration settings it was first created with.
      if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // قناة صامتة واحدة: الصوت بنسمعه من MediaPlayer
        NotificationChannel ch = new NotificationChannel(CH, "تنبيهات الأذكار والصلاة", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("أذكار الصباح والمساء وتنبيهات الصلاة");
        ch.setSound(null, null);  // الصوت بنسمعه من MediaPlayer
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{0, 300, 200, 300});
        nm.createNotificationChannel(ch);
      }
      Intent open = new Intent(ctx, MainActivity.class);
      open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      if (screen != null) open.putExtra("screen", screen);
      if (tab != null) open.putExtra("tab", tab);
      // Every alert uses request code 31 with FLAG_UPDATE_CURRENT, so they share one PendingIntent
      // and the latest alert's screen and tab extras replace those of earlier ones.
      PendingIntent pOpen = PendingIntent.getActivity(ctx, 31, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      Notification.Builder nb = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(ctx, CH) : new Notification.Builder(ctx);
      nb.setContentTitle(title).setContentText(text)
        .setStyle(new Notification.BigTextStyle().bigText(text).setBigContentTitle(title))
        .setSmallIcon(android.R.drawable.ic_popup_reminder)
        .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.launch_mark))
        .setAutoCancel(true).setContentIntent(pOpen)
        .setPriority(Notification.PRIORITY_HIGH).setVisibility(Notification.VISIBILITY_PUBLIC);
      if (nm != null) {
        // The id depends only on the screen extra, masked to 0..65535, so a later alert for the
        // same screen replaces the earlier notification.
        int nid = ("adhkar" + (screen == null ? "" : screen)).hashCode() & 0xFFFF;
        nm.notify(nid, nb.build());
      }
      // اهتزاز قصير مع الإشعار
      try {
        Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        // Repeat index -1 plays the pattern once: wait 0 ms, buzz 260, pause 160, buzz 260.
        if (v != null) v.vibrate(new long[]{0, 260, 160, 260}, -1);
      } catch (Exception e1) {}
      // الصوت (من assets/audio/<sound>.mp3) لو محدد
      if (sound != null && sound.length() > 0) playAsset(ctx, sound);
    } catch (Exception e) {}
    try { if ("adhkar".equals(kind)) AdhkarAlarms.schedule(ctx, AdhkarAlarms.load(ctx)); } catch (Exception ex) {}
  }

  // يشغّل ملف صوت من assets/audio/<file>.mp3
  private void playAsset(Context ctx, String file) {
    try {
      MediaPlayer mp = new MediaPlayer();
      mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
      // openFd needs the asset stored uncompressed; if it throws, the catch below leaves the alert
      // silent.
      AssetFileDescriptor afd = ctx.getAssets().openFd("audio/" + file + ".mp3");
      mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      afd.close(); mp.prepare(); mp.start();
      mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override public void onCompletion(MediaPlayer p) { try { p.release(); } catch (Exception e) {} }
      });
    } catch (Exception e) {}
  }
}
