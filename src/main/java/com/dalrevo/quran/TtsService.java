/*
 * Runs text-to-speech inside a foreground service so reading continues in the background, driven
 * by intents that set the text, utterance id, title and subtitle, toggle pause, re-apply settings
 * or stop. The TextToSpeech engine starts asynchronously, so an ACTION_SPEAK that arrives before
 * onInit only stores its text, and onInit speaks it once the engine is ready. Each state change
 * rebuilds the same notification through refresh() and build(), and engine events are passed to
 * the page as JavaScript calls through MainActivity.js. The static inst field exposes the live
 * instance while the service exists.
 */
package com.dalrevo.quran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

// Foreground service: owns the Android TextToSpeech engine so that reading
// keeps going in the background, and shows a persistent notification with
// the current title + play/pause + stop.
// Controlled through ACTION_SPEAK / ACTION_TOGGLE / ACTION_STOP intents; progress
// is reported to the page through MainActivity.js().
public class TtsService extends Service {
  /**
   * These action strings are matched in onStartCommand; TOGGLE and STOP are also what the
   * notification buttons send back to this service.
   */
  public static final String ACTION_SPEAK  = "com.dalrevo.quran.TTS_SPEAK";
  public static final String ACTION_TOGGLE = "com.dalrevo.quran.TTS_TOGGLE";
  public static final String ACTION_STOP   = "com.dalrevo.quran.TTS_STOP";
  static final String CHANNEL = "quran_tts";
  /**
   * Shared by startForeground and refresh, so notify() replaces the foreground notification
   * instead of adding a second one.
   */
  static final int NOTIF_ID = 42;

  // Re-pick the preferred voice + rate from prefs and apply to the
  // live engine (no utterance needed) — fired when the user changes settings.
  void applyVoice() {
    // Does nothing until the engine object exists, since every step below calls into it.
    if (tts == null) return;
    SharedPreferences sp = getSharedPreferences("app", MODE_PRIVATE);
    // Falls back to a rate of 0.8 when the preference is unset; engine errors on rate or pitch are
    // swallowed so voice selection still runs.
    float rate = sp.getFloat("ttsRate", 0.8f);
    try { tts.setSpeechRate(rate); } catch (Exception e) {}
    try { tts.setPitch(1.0f); } catch (Exception e) {}
    String wantName = sp.getString("ttsVoice", "");
    java.util.List<android.speech.tts.Voice> arVoices = new java.util.ArrayList<>();
    try {
      java.util.Set<android.speech.tts.Voice> all = tts.getVoices();
      if (all != null) {
        for (android.speech.tts.Voice v : all) {
          // Keeps only voices whose locale language is "ar"; for example ar_EG and ar_SA voices
          // pass, en_US voices are dropped.
          if (v.getLocale() != null && "ar".equals(v.getLocale().getLanguage())) arVoices.add(v);
        }
      }
    } catch (Exception ignored) {}
    android.speech.tts.Voice preferred = null;
    // An exact match on the saved voice name wins; an empty saved name skips this pass.
    if (wantName != null && wantName.length() > 0) {
      for (android.speech.tts.Voice v : arVoices) if (v.getName().equals(wantName)) { preferred = v; break; }
    }
    if (preferred == null) {
      for (android.speech.tts.Voice v : arVoices) {
        String n = v.getName().toLowerCase(Locale.ROOT);
        // The second check is needed because "female" contains "male"; a name like "x-male" is
        // picked, "x-female" is not.
        if (n.contains("male") && !n.contains("female")) { preferred = v; break; }
      }
    }
    // True only when the saved name or a name containing "male" matched; the two looser fallbacks
    // below leave it false.
    boolean hasSelected = (preferred != null);
    if (preferred == null) {
      for (android.speech.tts.Voice v : arVoices) {
        String loc = v.getLocale().toString().toLowerCase(Locale.ROOT);
        String n = v.getName().toLowerCase(Locale.ROOT);
        // Third pass prefers an Egyptian-locale voice whose name has no "female" or "-f-" marker.
        if (loc.startsWith("ar_eg") && !n.contains("female") && !n.contains("-f-")) { preferred = v; break; }
      }
    }
    if (preferred == null) {
      for (android.speech.tts.Voice v : arVoices) {
        String n = v.getName().toLowerCase(Locale.ROOT);
        if (!n.contains("female") && !n.contains("-f-")) { preferred = v; break; }
      }
    }
    // When no voice qualifies, the engine keeps whatever language setLanguage chose in onInit.
    if (preferred != null) { try { tts.setVoice(preferred); } catch (Exception ignored) {} }
    String curName = preferred != null ? preferred.getName() : "";
    // True only when the chosen voice's locale string equals "ar_eg", ignoring case.
    boolean curEg = preferred != null && preferred.getLocale() != null && "ar_eg".equalsIgnoreCase(preferred.getLocale().toString());
    // The page receives the quoted voice name, whether a saved or male voice was found, whether it
    // is Egyptian, and the number of Arabic voices.
    MainActivity.js("window.__ttsVoiceInfo&&window.__ttsVoiceInfo(" + org.json.JSONObject.quote(curName) + ","
      + (hasSelected ? "true" : "false") + "," + (curEg ? "true" : "false") + "," + arVoices.size() + ")");
  }

  /**
   * Assigned in onCreate and cleared in onDestroy.
   */
  public static TtsService inst; // the running instance, or null

  TextToSpeech tts;
  /**
   * Stays false until onInit reports success; onStartCommand only speaks when this is true.
   */
  boolean ready = false;
  boolean paused = false;
  /**
   * curText is kept after a speak request so onInit can play text that arrived before the engine
   * was ready.
   */
  String curText = "", curId = "", title = "الأذكار", sub = "";

  @Override public IBinder onBind(Intent i) { return null; }

  @Override public void onCreate() {
    super.onCreate();
    inst = this;
    createChannel();
    // Go foreground right away, before the slow TextToSpeech init.
    startForeground(NOTIF_ID, build());
    tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
      @Override public void onInit(int status) {
        // On failure the page is told and ready stays false, so later speak and toggle requests
        // are not sent to the engine.
        ready = (status == TextToSpeech.SUCCESS);
        if (!ready) { MainActivity.js("window.__ttsUnavailable&&window.__ttsUnavailable()"); return; }
        // Language priority: ar-EG → ar-SA → ar
        int r = tts.setLanguage(new Locale("ar", "EG"));
        // Falls back from ar-EG to ar-SA, then to plain ar, when the engine lacks data for or does
        // not support the requested locale.
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
          int r2 = tts.setLanguage(Locale.forLanguageTag("ar-SA"));
          if (r2 == TextToSpeech.LANG_MISSING_DATA || r2 == TextToSpeech.LANG_NOT_SUPPORTED)
            tts.setLanguage(Locale.forLanguageTag("ar"));
        }
        // Apply the user's Settings rate + preferred voice to this live
        // engine instance. Re-applied on every settings change too via
        // the TTS_SET action (see onStartCommand).
        applyVoice();
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
          @Override public void onStart(String u) {}
          // Both completion and error report the utterance id to the page, so the page moves on
          // either way.
          @Override public void onDone(String u) { MainActivity.js("window.__ttsDone&&window.__ttsDone(" + org.json.JSONObject.quote(u) + ")"); }
          @Override public void onError(String u) { MainActivity.js("window.__ttsDone&&window.__ttsDone(" + org.json.JSONObject.quote(u) + ")"); }
        });
        // Plays text queued by an ACTION_SPEAK that arrived during initialisation.
        if (curText.length() > 0) speakNow();
        MainActivity.js("window.__ttsReady&&window.__ttsReady()");
      }
    });
  }

  @Override public int onStartCommand(Intent i, int f, int id) {
    // A null intent arrives when the system restarts this sticky service; there is nothing to act
    // on.
    if (i == null) return START_STICKY;
    String a = i.getAction();
    if (ACTION_SPEAK.equals(a)) {
      curText = i.getStringExtra("text") == null ? "" : i.getStringExtra("text");
      // The id defaults to "d0"; it becomes the utterance id that __ttsDone later reports back.
      curId = i.getStringExtra("id") == null ? "d0" : i.getStringExtra("id");
      title = i.getStringExtra("title") == null ? "الأذكار" : i.getStringExtra("title");
      sub = i.getStringExtra("sub") == null ? "" : i.getStringExtra("sub");
      paused = false;
      // Before the engine is ready the text is only stored, but the notification still shows the
      // new title.
      if (ready) speakNow();
      refresh();
    } else if (ACTION_TOGGLE.equals(a)) {
      toggle();
    } else if ("com.dalrevo.quran.TTS_SET".equals(a)) {
      // Settings changed while this service is already alive — re-apply the
      // rate/voice to the live TextToSpeech instance.
      applyVoice();
    } else if (ACTION_STOP.equals(a)) {
      stopAll();
    }
    return START_STICKY;
  }

  void speakNow() {
    if (tts == null) return;
    // QUEUE_FLUSH cuts off any utterance in progress before the new text plays.
    tts.speak(curText, TextToSpeech.QUEUE_FLUSH, null, curId);
    paused = false;
    refresh();
  }

  void toggle() {
    if (!ready) return;
    // Resuming does not speak here; it clears the flag and tells the page through __ttsResume.
    if (paused) { MainActivity.js("window.__ttsResume&&window.__ttsResume()"); paused = false; }
    else { tts.stop(); paused = true; MainActivity.js("window.__ttsPaused&&window.__ttsPaused()"); }
    refresh();
  }

  void stopAll() {
    paused = false;
    if (tts != null) tts.stop();
    // Removes the notification; stopSelf then leads to onDestroy, which shuts the engine down.
    stopForeground(true);
    stopSelf();
  }

  void refresh() {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (nm != null) nm.notify(NOTIF_ID, build());
  }

  Notification build() {
    Intent open = new Intent(this, MainActivity.class);
    open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request codes 0, 1 and 2 keep the three PendingIntents distinct so they do not replace one
    // another.
    PendingIntent openPI = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
    Intent tog = new Intent(this, TtsService.class); tog.setAction(ACTION_TOGGLE);
    PendingIntent togPI = PendingIntent.getService(this, 1, tog, PendingIntent.FLAG_IMMUTABLE);
    Intent stp = new Intent(this, TtsService.class); stp.setAction(ACTION_STOP);
    PendingIntent stpPI = PendingIntent.getService(this, 2, stp, PendingIntent.FLAG_IMMUTABLE);

    // API 26 and later require the channel id in the builder.
    Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
    b.setContentTitle(title)
      .setContentText(sub)
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setContentIntent(openPI)
      .setOngoing(true)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setShowWhen(false);
    // The label switches with the paused state on each rebuild.
    b.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause, paused ? "تشغيل" : "إيقاف", togPI).build());
    b.addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "إنهاء", stpPI).build());
    return b.build();
  }

  void createChannel() {
    // Channels exist only from API 26; low importance keeps the notification silent.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel c = new NotificationChannel(CHANNEL, "قارئ الأذكار", NotificationManager.IMPORTANCE_LOW);
    c.setShowBadge(false);
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (nm != null) nm.createNotificationChannel(c);
  }

  @Override public void onDestroy() {
    // shutdown releases the engine, and clearing inst stops callers from reaching a destroyed
    // service.
    if (tts != null) { tts.stop(); tts.shutdown(); }
    inst = null;
    super.onDestroy();
  }
}
