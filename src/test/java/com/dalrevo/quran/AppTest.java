package com.dalrevo.quran;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// One test a job, each started from MainActivity's page or from the system as Android would.
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  Application app;
  MainActivity act;
  MainActivity.Bridge page;

  @Before public void open() {
    app = RuntimeEnvironment.getApplication();
    act = Robolectric.buildActivity(MainActivity.class,
        new Intent(app, MainActivity.class).putExtra("screen", "quran").putExtra("tab", "juz")).setup().get();
    page = (MainActivity.Bridge) shadowOf(act.web).getJavascriptInterface("Android");
  }

  String lastJs() { return shadowOf(act.web).getLastEvaluatedJavascript(); }

  <T extends Service> T start(Class<T> c) {
    return Robolectric.buildService(c, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
  }

  static void send(Service s) {
    s.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
    ShadowLooper.idleMainLooper();
  }

  List<ShadowAlarmManager.ScheduledAlarm> alarms() {
    return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms();
  }

  // Fires the alarm as the system would: its broadcast reaches AdhkarReceiver through the manifest.
  void fire(ShadowAlarmManager.ScheduledAlarm a) {
    shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).fireAlarm(a);
    ShadowLooper.idleMainLooper();
  }

  Notification note(int id) { return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(id); }

  static String title(Notification n) { return n.extras.getString(Notification.EXTRA_TITLE); }

  @Test public void openShowsThePageAndHandsOnScreenAndTab() {
    WebView web = act.web;
    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());  // the engine's part
    assertEquals("window.__open&&window.__open(\"quran\",\"juz\")", lastJs());
    act.onNewIntent(new Intent().putExtra("screen", "athkar").putExtra("tab", "masa"));
    assertEquals("window.__open&&window.__open(\"athkar\",\"masa\")", lastJs());
  }

  @Test public void recitationPlaysTogglesAndWalksTheQueue() {
    for (String u : new String[]{"http://q/1.mp3", "http://q/2.mp3", "http://q/3.mp3"})
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(u), new ShadowMediaPlayer.MediaInfo(60000, 0));
    page.play("http://q/1.mp3", "الفاتحة", "الشيخ", -1);
    PlayerService p = start(PlayerService.class);
    ShadowLooper.idleMainLooper();
    assertTrue(p.playing);
    assertEquals("الفاتحة", p.title);
    assertTrue(p.mp.isPlaying());
    page.toggle(); send(p);
    assertFalse(p.mp.isPlaying());
    assertEquals("__onState(false)", lastJs());
    page.setQueue("[{\"t\":\"a\",\"s\":\"\",\"u\":\"http://q/1.mp3\"},{\"t\":\"b\",\"s\":\"\",\"u\":\"http://q/2.mp3\"},"
        + "{\"t\":\"c\",\"s\":\"\",\"u\":\"http://q/3.mp3\"}]", 0);
    page.next(); send(p);
    assertEquals("b", p.title);
    assertTrue(p.playing);
    page.prev(); send(p);
    assertEquals("a", p.title);
    page.stop(); send(p);
    assertNull(p.mp);
  }

  // Pause, end, a second failure and stop let go of the wake lock and audio focus.
  @Test public void recitationLetsGoOfWakeLockAndFocus() {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://q/1.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 1000));
    page.play("http://q/1.mp3", "الفاتحة", "الشيخ", -1);
    PlayerService p = start(PlayerService.class);
    AudioManager.OnAudioFocusChangeListener focus = shadowOf(p.am).getLastAudioFocusRequest().listener;
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);  // still buffering
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertTrue(p.prepared);
    assertFalse(p.mp.isPlaying());
    assertFalse(p.wake.isHeld());
    page.toggle(); send(p);
    assertTrue(p.wake.isHeld());
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    assertFalse(p.wake.isHeld());
    page.toggle(); send(p);
    shadowOf(p.mp).invokeCompletionListener();
    assertFalse(p.wake.isHeld());
    page.play("http://q/1.mp3", "الفاتحة", "الشيخ", -1); send(p);
    shadowOf(p.mp).invokeErrorListener(1, 0);
    ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    shadowOf(p.mp).invokeErrorListener(1, 0);
    assertEquals("__onError(1,0)", lastJs());
    assertNull(p.mp);
    assertFalse(p.wake.isHeld());
    page.stop(); send(p);
    assertNotNull(shadowOf(p.am).getLastAbandonedAudioFocusRequest());
  }

  @Test public void readingAloudSpeaksAndAppliesSettings() {
    page.speak("سبحان الله", "d7", "الأذكار", "الصباح");
    TtsService t = start(TtsService.class);
    shadowOf(t.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals("سبحان الله", shadowOf(t.tts).getLastSpokenText());
    assertEquals("window.__ttsReady&&window.__ttsReady()", lastJs());
    ShadowLooper.idleMainLooper();
    assertEquals("window.__ttsDone&&window.__ttsDone(\"d7\")", lastJs());
    page.ttsSettings(1.2f, "ar-x-male");
    assertEquals(1.2f, app.getSharedPreferences("app", 0).getFloat("ttsRate", 0), 0.001);
    send(t);
    assertTrue(lastJs().startsWith("window.__ttsVoiceInfo&&window.__ttsVoiceInfo("));
    page.ttsToggle(); send(t);
    assertTrue(t.paused);
    assertEquals("window.__ttsPaused&&window.__ttsPaused()", lastJs());
  }

  @Test public void adhkarReminderNotifiesAndSetsTheNextOne() {
    page.adhkarSave("{\"on\":true,\"sabah\":\"06:30\",\"masa\":\"18:00\",\"sound\":\"bell\"}");
    assertEquals(2, alarms().size());
    ShadowAlarmManager.ScheduledAlarm sabah = null;
    for (ShadowAlarmManager.ScheduledAlarm a : alarms())
      if ("sabah".equals(shadowOf(a.operation).getSavedIntent().getStringExtra("tab"))) sabah = a;
    fire(sabah);
    Notification n = note(("adhkar" + "athkar").hashCode() & 0xFFFF);
    assertEquals("أذكار الصباح", title(n));
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("sabah", tap.getStringExtra("tab"));
    assertEquals(2, alarms().size());
    assertTrue(page.adhkarLoad().contains("\"bell\""));
  }

  @Test public void prayerReminderSetsOneAlarmPerComingTime() {
    page.adhkarSave("{\"on\":true,\"sabah\":\"06:30\",\"masa\":\"18:00\",\"sound\":\"\"}");
    long now = System.currentTimeMillis();
    page.prayerSave("{\"on\":true,\"list\":[{\"at\":" + (now - 60000) + ",\"title\":\"الفجر\",\"text\":\"x\"},"
        + "{\"at\":" + (now + 60000) + ",\"title\":\"الظهر\",\"text\":\"حان وقت الظهر\",\"sound\":\"soft\"}]}");
    ShadowAlarmManager.ScheduledAlarm dhuhr = null;
    for (ShadowAlarmManager.ScheduledAlarm a : alarms())
      if ("prayer".equals(shadowOf(a.operation).getSavedIntent().getStringExtra("kind"))) { assertNull(dhuhr); dhuhr = a; }
    assertEquals(now + 60000, dhuhr.triggerAtTime);
    fire(dhuhr);
    assertEquals("الظهر", title(note("adhkar".hashCode() & 0xFFFF)));
    page.prayerSave("{\"on\":false,\"list\":[]}");
    assertEquals(2, alarms().size());
  }

  @Test public void repeatingDhikrFiresTestsAndCloses() throws Exception {
    shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    page.dhikrApply("{\"on\":true,\"every\":15,\"list\":[2,4]}");
    assertTrue(page.dhikrStatus().contains("\"on\":true"));
    ShadowAlarmManager.ScheduledAlarm a = alarms().get(0);
    assertEquals(System.currentTimeMillis() + 15 * 60000L, a.triggerAtTime, 5000);
    fire(a);
    assertEquals(DhikrRepeat.TXT[1], note(9210).extras.getString(Notification.EXTRA_TEXT));
    assertEquals(1, alarms().size());
    fire(alarms().get(0));
    assertEquals(DhikrRepeat.TXT[3], note(9210).extras.getString(Notification.EXTRA_TEXT));
    page.dhikrSetLoud(false);
    assertFalse(page.dhikrLoud());
    page.dhikrTest();
    assertEquals(2, alarms().size());
    for (ShadowAlarmManager.ScheduledAlarm t : alarms())
      if ("repeat_test".equals(shadowOf(t.operation).getSavedIntent().getStringExtra("kind"))) fire(t);
    assertEquals(DhikrRepeat.TXT[1], note(9210).extras.getString(Notification.EXTRA_TEXT));
    note(9210).actions[0].actionIntent.send();
    ShadowLooper.idleMainLooper();
    assertNull(note(9210));
  }

  @Test public void bootRestoresEveryStoredReminder() {
    shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    long at = System.currentTimeMillis() + 3600000;
    app.getSharedPreferences("app", 0).edit()
        .putString("adhkarCfg", "{\"on\":true,\"sabah\":\"05:00\",\"masa\":\"16:00\"}")
        .putString("prayerCfg", "{\"on\":true,\"list\":[{\"at\":" + at + ",\"title\":\"العصر\"}]}")
        .putString("dhikrRepeatCfg", "{\"on\":true,\"every\":10,\"list\":[1]}").commit();
    assertEquals(0, alarms().size());
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    ShadowLooper.idleMainLooper();
    assertEquals(4, alarms().size());
  }

  @Test public void updateDownloadsAndHandsTheFileToTheInstaller() throws Exception {
    final byte[] apk = "PK fake update".getBytes("UTF-8");
    HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    srv.createContext("/app.apk", ex -> { ex.sendResponseHeaders(200, apk.length); ex.getResponseBody().write(apk); ex.close(); });
    srv.start();
    try {
      shadowOf(app).clearNextStartedActivities();
      page.update("http://127.0.0.1:" + srv.getAddress().getPort() + "/app.apk");
      Intent i = null;
      for (int k = 0; k < 250 && i == null; k++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); i = shadowOf(app).getNextStartedActivity(); }
      assertEquals(Intent.ACTION_VIEW, i.getAction());
      assertEquals("application/vnd.android.package-archive", i.getType());
      assertEquals(Uri.parse("content://com.dalrevo.quran.upd/app.apk"), i.getData());
      assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
      InputStream in = app.getContentResolver().openInputStream(i.getData());
      byte[] got = new byte[64]; int n = in.read(got); in.close();
      assertEquals(new String(apk, "UTF-8"), new String(got, 0, n, "UTF-8"));
    } finally { srv.stop(0); }
  }
}
