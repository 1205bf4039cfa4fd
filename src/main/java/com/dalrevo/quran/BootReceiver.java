/*
 * Restores prayer, adhkar and dhikr-repeat alarms from their stored configs, each in its own try
 * so one failing does not block the others.
 */
package com.dalrevo.quran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// يعيد جدولة تنبيهات الصلاة والأذكار بعد إعادة تشغيل الجهاز
public class BootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context ctx, Intent intent) {
    try { PrayerAlarms.schedule(ctx, PrayerAlarms.load(ctx)); } catch (Exception e) {}
    try { AdhkarAlarms.schedule(ctx, AdhkarAlarms.load(ctx)); } catch (Exception e) {}
    try { DhikrRepeat.apply(ctx, DhikrRepeat.load(ctx)); } catch (Exception e) {}
  }
}
