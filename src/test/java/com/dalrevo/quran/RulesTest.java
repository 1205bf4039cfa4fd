package com.dalrevo.quran;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// The rules the jobs rest on, and the harmless mistakes the code checks for.
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  Application app;

  @Before public void setUp() {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
  }

  int alarmCount() { return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms().size(); }

  String dhikrText() {
    Notification n = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(9210);
    return n.extras.getString(Notification.EXTRA_TEXT);
  }

  @Test public void dhikrFloorsTheIntervalRotatesAndClamps() {
    DhikrRepeat.apply(app, "{\"on\":true,\"every\":2,\"list\":[3,9,\"x\"]}");
    long at = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime;
    assertEquals(System.currentTimeMillis() + 5 * 60000L, at, 5000);
    // 3 -> index 2, 9 is out of range -> 0, "x" falls back to the first entry -> 2, then around again
    int[] want = {2, 0, 2, 2};
    for (int w : want) assertEquals(w, DhikrRepeat.next(app));
    DhikrRepeat.apply(app, "{\"on\":true,\"list\":[]}");
    for (int i = 0; i < 7; i++) assertEquals(i % 6, DhikrRepeat.next(app));
    DhikrRepeat.apply(app, "{\"on\":false,\"list\":[8]}");
    assertEquals(0, alarmCount());
    DhikrRepeat.testNow(app);
    assertEquals(DhikrRepeat.TXT[5], dhikrText());
  }

  @Test public void playerQueueWrapsAndRefusesASingleItem() {
    WebView web = Robolectric.buildActivity(MainActivity.class).setup().get().web;
    PlayerService p = Robolectric.buildService(PlayerService.class).create().get();
    p.setQueue("[{\"t\":\"a\",\"u\":\"u1\"},{\"t\":\"b\",\"u\":\"u2\"},{\"t\":\"c\",\"u\":\"u3\"}]", 2);
    p.next();
    assertEquals(0, p.qi);
    assertEquals("__onTrack(0)", shadowOf(web).getLastEvaluatedJavascript());
    p.prev();
    assertEquals(2, p.qi);
    assertEquals("c", p.title);
    p.setQueue("[{\"t\":\"only\",\"u\":\"u1\"}]", 0);
    p.next();
    assertEquals("__onNoNav('next')", shadowOf(web).getLastEvaluatedJavascript());
    assertEquals("c", p.title);
    p.setQueue("not json", 0);
    assertTrue(p.queue.isEmpty());
  }

  @Test public void adhkarTimesFallOnTheNextOccurrence() {
    Calendar c = Calendar.getInstance();
    c.set(2026, Calendar.MARCH, 10, 10, 0, 0); c.set(Calendar.MILLISECOND, 0);
    long now = c.getTimeInMillis();
    assertEquals(now + 7 * 3600000L + 30 * 60000L, AdhkarAlarms.nextAt("17:30", now));
    assertEquals(now + 20 * 3600000L, AdhkarAlarms.nextAt("06:00", now));
    assertEquals(now + 24 * 3600000L, AdhkarAlarms.nextAt("10:00", now));
    assertEquals(-1, AdhkarAlarms.nextAt("25:00", now));
    AdhkarAlarms.schedule(app, "{\"on\":true,\"sabah\":\"7:15\",\"masa\":\"later\"}");
    assertEquals(1, alarmCount());
    AdhkarAlarms.schedule(app, "{\"on\":false,\"sabah\":\"7:15\",\"masa\":\"18:00\"}");
    assertEquals(0, alarmCount());
  }

  @Test public void updProviderStripsTheNameAndFallsBackToInternal() throws Exception {
    write(new File(app.getFilesDir(), "upd/app.apk"), "internal");
    Uri u = Uri.parse("content://com.dalrevo.quran.upd/..%2Fapp.apk");
    Cursor cur = app.getContentResolver().query(u, null, null, null, null);
    assertTrue(cur.moveToFirst());
    assertEquals("app.apk", cur.getString(0));
    assertEquals(8, cur.getLong(1));
    write(new File(app.getExternalFilesDir(null), "upd/app.apk"), "external!");
    cur = app.getContentResolver().query(u, null, null, null, null);
    assertTrue(cur.moveToFirst());
    assertEquals(9, cur.getLong(1));
    try {
      app.getContentResolver().openInputStream(Uri.parse("content://com.dalrevo.quran.upd/missing.apk"));
      fail();
    } catch (FileNotFoundException expected) {}
  }

  static void write(File f, String s) throws Exception {
    f.getParentFile().mkdirs();
    FileOutputStream o = new FileOutputStream(f); o.write(s.getBytes("UTF-8")); o.close();
  }

  @Test public void harmlessMistakesAreAbsorbed() {
    AdhkarAlarms.schedule(app, "{\"on\":true,\"sabah\":\"06:00\",\"masa\":\"17:00\"}");
    new AdhkarReceiver().onReceive(app, new Intent().putExtra("kind", "prayer").putExtra("title", ""));
    Notification n = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification("adhkar".hashCode() & 0xFFFF);
    assertEquals("تنبيه", n.extras.getString(Notification.EXTRA_TITLE));
    DhikrRepeat.apply(app, "{broken");
    assertTrue(DhikrRepeat.status(app).contains("\"on\":false"));
    PrayerAlarms.schedule(app, "oops");
    assertEquals(2, alarmCount());
    AdhkarAlarms.schedule(app, "oops");
    assertFalse(AdhkarAlarms.isEnabled(app));
    assertEquals(0, alarmCount());
  }
}
