/*
 * Plays one audio source at a time through a MediaPlayer in a foreground service, driven by
 * startService intents and media-session callbacks, and reports progress and state to the UI
 * through MainActivity.js calls. play and playFrom work out a resume offset, then playTry replaces
 * any old player, prepares the new one asynchronously, and onPrepared seeks, starts, and applies
 * speed and gain. A main-looper Handler runs a tick loop that feeds progress, session state and
 * the notification timer. The playing, prepared, lastPos, resumeMs and curUrl fields are shared by
 * the notification, session and retry paths. An optional queue supplies wrapping previous/next
 * navigation.
 */
package com.dalrevo.quran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.audiofx.DynamicsProcessing;
import android.media.audiofx.LoudnessEnhancer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * الرفيقي — محرك التشغيل: MediaPlayer داخل foreground service.
 *  - يستمر الصوت في الخلفية.
 *  - إشعار شريط الحالة + أزرار تحكم: السابق/تشغيل/إيقاف/التالي/إغلاق + مؤقت حي.
 *  - MediaSession رسمية: أزرار السماعات ووسائل التحكم الخارجية.
 *  - قائمة تشغيل مع تنقّل سابق/تالي.
 *  - صوت محسّن: محدّد DynamicsProcessing أو LoudnessEnhancer كبديل.
 *  - ضبط سرعة التشغيل.
 *  - مسار إخراج = الوسائط (وضع عادي، بلا مكبّر المكالمات).
 *  - عند الخطأ: محاولة ثانية واحدة تكمل من آخر موضع.
 * يبقى حياً (sticky) ويُتحكَّم به من الواجهة عبر startService (مو bind).
 */
public class PlayerService extends Service {
  /**
   * Tag for every Log call in the service, so filtering on it shows the whole playback trace.
   */
  static final String TAG = "QuranPlayer";
  static final String CHANNEL = "quran_playback";
  /**
   * The same id is used by startForeground and every notify, so each refresh replaces the single
   * foreground notification instead of adding another.
   */
  static final int NOTIF_ID = 41;
  /**
   * Actions dispatched in onStartCommand; the notification buttons send these same strings back to
   * the service.
   */
  public static final String ACTION_TOGGLE = "com.dalrevo.quran.TOGGLE";
  public static final String ACTION_STOP = "com.dalrevo.quran.STOP";
  public static final String ACTION_NEXT = "com.dalrevo.quran.NEXT";
  public static final String ACTION_PREV = "com.dalrevo.quran.PREV";
  public static final String ACTION_PLAY = "com.dalrevo.quran.PLAY";
  // ضبط الصوت: سعة الكسب بالـ dB (يُضبط من الإعدادات)
  int boostDb = 0; // dB — مكسب يدوي افتراضي = 0 (صافي/أصلي بدون رفع)
  /**
   * Audio session id and gain the current effect was built for; -1 means no effect, which lets
   * applyBoost skip a rebuild when neither has changed.
   */
  int fxSession = -1, fxBoost = -1;
  /**
   * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not alive.
   */
  public static PlayerService inst;
  MediaPlayer mp;
  MediaSession session;
  PowerManager.WakeLock wake;
  DynamicsProcessing dp; LoudnessEnhancer enh;

  String title = "", sub = "";
  /**
   * prepared is false from the start of playTry until onPrepared; while it is false, session state
   * is BUFFERING and toggle and seek do nothing. pauseReq holds a pause asked for while buffering.
   */
  boolean playing = false, prepared = false, pauseReq = false;
  /**
   * curUrl names the source lastPos belongs to; resumeMs is the offset onPrepared seeks to.
   */
  String curUrl = ""; int resumeMs = 0; // لاستئناف الاتصال المقطوع/التوقف
  /**
   * Only positive readings are stored, so a zero position during a player switch does not erase
   * the resume point.
   */
  int lastPos = 0; // آخر موضع معروف
  /**
   * Entry order is title, subtitle, URL, which is why gotoItem calls play with it[2], it[0],
   * it[1].
   */
  final ArrayList<String[]> queue = new ArrayList<>(); // [title,sub,url]
  /**
   * -1 means no queue position; gotoItem only ever assigns indexes inside the queue.
   */
  int qi = -1; // موضع المقطع الحالي بالقائمة

  final Handler h = new Handler(Looper.getMainLooper());
  /**
   * Counts ticks so that the notification is rebuilt only on every third one.
   */
  int tickN = 0;
  /**
   * Progress loop rescheduled every 700 ms while a player exists; each new playback removes any
   * pending copy before posting, so only one loop runs.
   */
  final Runnable tick = new Runnable() {
    @Override public void run() {
      // Returning without reposting ends the loop once the player is gone.
      if (mp == null) return;
      try {
        int p = mp.getCurrentPosition(); int d = mp.getDuration();
        if (p > 0) lastPos = p; // نحدّث آخر موضع معروف
        // Sent only once the duration is known, so a stream that has not reported a length yet
        // sends no progress.
        if (d > 0) MainActivity.js("__onProgress(" + Math.max(0, p) + "," + d + ")");
        updateState();
        // تحديث المؤقت النصي على الإشعار كل ~2 ثانية
        if ((tickN++ % 3) == 0) refreshNotification();
      } catch (Exception ignore) {}
      // Reposted even when a read throws, so a failed position query during a player switch does
      // not stop the loop.
      h.postDelayed(this, 700);
    }
  };

  @Override public void onCreate() {
    super.onCreate();
    inst = this;
    // am has to exist before any playback, because acquireFocus returns early when it is null.
    am = (AudioManager) getSystemService(AUDIO_SERVICE);
    // حمّل آخر إعدادات محفوظة (المكسب/السرعة) لتُطبَّق فوراً عند التشغيل
    try { boostDb = getSharedPreferences("quran", MODE_PRIVATE).getInt("boost", 0); } catch (Exception ignore) {}
    // Defaults are 0 dB and 1.0x when nothing is saved; at 0 dB applyBoost releases effects and
    // adds no gain.
    try { speed = getSharedPreferences("quran", MODE_PRIVATE).getFloat("speed", 1f); } catch (Exception ignore) {}
    // On API 26+ the channel must exist before startForeground, and the session is created first
    // so buildNotification can attach its token and MediaStyle.
    createChannel();
    initSession();
    // نُسند الخدمة لـ Foreground عند الإقلاع ليحافظ نظام الأندرويد عليها حية
    startForeground(NOTIF_ID, buildNotification());
  }

  /**
   * The intent is null when the system recreates the service after START_STICKY; then nothing is
   * dispatched and only the idle notification from onCreate remains.
   */
  @Override public int onStartCommand(Intent in, int flags, int id) {
    if (in != null) { String a = in.getAction();
      Log.i(TAG, "onStartCommand " + a);
      // Each known action maps to one method; unknown actions fall through and the service still
      // returns START_STICKY.
      if (ACTION_TOGGLE.equals(a)) toggle();
      else if (ACTION_STOP.equals(a)) stopAll();
      else if (ACTION_NEXT.equals(a)) next();
      else if (ACTION_PREV.equals(a)) prev();
      else if (ACTION_PLAY.equals(a)) {
        // تشغيل من موضع محدد إن وُجد pos
        int p = in.getIntExtra("pos", -1);
        // A pos of 0 or more goes to playFrom and -1 goes to play; even pos 0 resumes lastPos for
        // the same URL, because playFrom treats 0 as no position.
        if (p >= 0) playFrom(in.getStringExtra("url"), in.getStringExtra("title"), in.getStringExtra("sub"), p);
        else play(in.getStringExtra("url"), in.getStringExtra("title"), in.getStringExtra("sub"));
      }
      else if ("boost".equals(a)) { boostDb = in.getIntExtra("db", 0); applyBoost(); }
    }
    return START_STICKY; // يُعيد النظام تشغيله إن قتله
  }

  /** لا ربط: يُتحكَّم بالخدمة عبر startService */
  @Override public IBinder onBind(Intent in) { return null; }

  /* ============== الإشعار + الجلسة ============== */

  void createChannel() {
    // Channels do not exist below API 26; buildNotification uses the channel-less builder there.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    // IMPORTANCE_LOW keeps the ongoing playback notification silent.
    NotificationChannel ch = new NotificationChannel(CHANNEL, "تشغيل التلاوة", NotificationManager.IMPORTANCE_LOW);
    ch.setShowBadge(false); ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (nm != null) nm.createNotificationChannel(ch);
  }

  void initSession() {
    // Repeated calls do nothing; if construction throws, session stays null and every user of
    // session checks for null.
    if (session != null) return;
    try {
      // جلسة وسائط تستقبل أزرار السماعات وأوامر التحكم الخارجية
      session = new MediaSession(this, "dalrevo-quran");
      // These flags send headset buttons and transport controls to the callback below.
      session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
          | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
      session.setCallback(new MediaSession.Callback() {
        // Resumes only when not already playing, because resume falls into toggle and would
        // otherwise pause.
        @Override public void onPlay() { Log.i(TAG, "session onPlay"); if (!playing) resume(); }
        @Override public void onPause() { Log.i(TAG, "session onPause"); pause(); }
        @Override public void onStop() { Log.i(TAG, "session onStop"); stopAll(); }
        @Override public void onSkipToNext() { Log.i(TAG, "session next"); next(); }
        @Override public void onSkipToPrevious() { Log.i(TAG, "session prev"); prev(); }
        // Session positions are long milliseconds, cast to int for MediaPlayer.seekTo.
        @Override public void onSeekTo(long p) { Log.i(TAG, "session seek " + p); seek((int) p); }
      });
      session.setActive(true);
      Log.i(TAG, "media session ready");
    } catch (Exception e) { Log.w(TAG, "media session failed: " + e); }
  }

  /**
   * Duration stays 0 until prepared, since getDuration is only asked after onPrepared.
   */
  void updateMeta() {
    if (session == null) return;
    try {
      long dur = 0;
      if (mp != null && prepared) { try { dur = Math.max(0, mp.getDuration()); } catch (Exception ig) { dur = 0; } }
      MediaMetadata.Builder mb = new MediaMetadata.Builder()
          .putString(MediaMetadata.METADATA_KEY_TITLE, title == null ? "" : title)
          .putString(MediaMetadata.METADATA_KEY_ARTIST, sub == null ? "" : sub)
          .putString(MediaMetadata.METADATA_KEY_ALBUM, "رفيقي · قرآن كريم")
          .putLong(MediaMetadata.METADATA_KEY_DURATION, dur);
      try {
        // The app icon is decoded on every call; a failure leaves the metadata without artwork.
        android.graphics.Bitmap art = BitmapFactory.decodeResource(
            getResources(), getApplicationInfo().icon);
        mb.putBitmap(MediaMetadata.METADATA_KEY_ART, art);
        mb.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
      } catch (Exception ig) {}
      session.setMetadata(mb.build());
    } catch (Exception ignore) {}
  }

  /**
   * Called on every tick, so the session position lags the player by at most about one tick.
   */
  void updateState() {
    if (session == null) return;
    try {
      long pos = 0;
      if (mp != null && prepared) { try { pos = mp.getCurrentPosition(); } catch (Exception ig) { pos = 0; } }
      long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
          | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
          | PlaybackState.ACTION_SEEK_TO;
      // التنقّل متاح فقط مع وجود مشغّل
      if (mp != null) actions |= PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS;
      // BUFFERING wins whenever not prepared; otherwise the state follows the playing flag, not
      // mp.isPlaying().
      int st = !prepared ? PlaybackState.STATE_BUFFERING
          : (playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED);
      PlaybackState.Builder sb = new PlaybackState.Builder()
          .setActions(actions).setState(st, pos, speed);
      session.setPlaybackState(sb.build());
    } catch (Exception ignore) {}
  }

  /** قائمة تشغيل: items = JSON [{t,s,u}] + موضع نقطة الانطلاق */
  // قائمة التشغيل + التنقّل (سابق/تالي)
  void setQueue(String items, int start) {
    // The queue is cleared before parsing, so malformed JSON leaves it empty or holding only the
    // entries read before the error.
    queue.clear();
    try {
      JSONArray a = new JSONArray(items);
      // Entries that are not objects are skipped; missing keys become empty strings through
      // optString.
      for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i);
        if (o != null) queue.add(new String[]{o.optString("t"), o.optString("s"), o.optString("u")}); }
    } catch (Exception e) { Log.w(TAG, "setQueue: " + e); }
    // start is stored without a range check; resume only plays it when it lies inside the queue.
    qi = start; Log.i(TAG, "queue=" + queue.size() + " at=" + qi);
    refreshNotification(); // أثبت حالة الزرين: رمادي عند قائمة من عنصر واحد، ملوّن عند طابور فعلي
  }
  /**
   * Navigation needs two or more entries and a set index; previous and next share this test
   * because both wrap around.
   */
  boolean hasList() { return queue.size() > 1 && qi >= 0; }
  boolean canNext() { return hasList(); }
  boolean canPrev() { return hasList(); }
  void next() {
    // عنصر واحد = لا "التالي" منطقي — نُبلغ الواجهة بدل التشغيل
    if (queue.size() < 2) { Log.i(TAG, "next: single item"); MainActivity.js("__onNoNav('next')"); return; }
    // Wraps forward: with 5 items and qi 4, n becomes 5 and then 0; qi -1 starts at 0.
    int n = qi < 0 ? 0 : qi + 1; if (n >= queue.size()) n = 0; gotoItem(n);
  }
  void prev() {
    if (queue.size() < 2) { Log.i(TAG, "prev: single item"); MainActivity.js("__onNoNav('prev')"); return; }
    // Wraps backward: qi 0 or -1 goes to the last index, size - 1.
    int n = qi <= 0 ? queue.size() - 1 : qi - 1; gotoItem(n);
  }
  void gotoItem(int n) {
    // An out-of-range index is ignored and qi is left unchanged.
    if (n < 0 || n >= queue.size()) return; qi = n;
    String[] it = queue.get(qi); Log.i(TAG, "goto " + qi + " " + it[0]);
    play(it[2], it[0], it[1]);
    // Sent right after play returns; preparation is asynchronous, so the UI learns the index
    // before onPrepared runs.
    MainActivity.js("__onTrack(" + qi + ")");
  }

  // من الجلسة: استئناف المشغّل الحالي، أو إعادة تشغيل المقطع الحالي من القائمة
  void resume() {
    // With a prepared player toggle flips state; the session only calls this while not playing, so
    // it starts playback.
    if (mp != null && prepared) { toggle(); return; }
    // Without a prepared player the current queue entry is replayed; with no queue nothing
    // happens.
    if (!queue.isEmpty() && qi >= 0 && qi < queue.size()) {
      String[] it = queue.get(qi); play(it[2], it[0], it[1]);
    }
  }

  /**
   * Each button has its own request code, and FLAG_UPDATE_CURRENT updates an existing matching
   * PendingIntent instead of creating a new one.
   */
  PendingIntent svcAction(String act, int code) {
    Intent i = new Intent(this, PlayerService.class).setAction(act);
    return PendingIntent.getService(this, code, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  Notification buildNotification() {
    // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of stacking a new
    // one.
    Intent tap = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent openApp = PendingIntent.getActivity(this, 0, tap, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // The session gets the same tap target, set again on every build.
    if (session != null) { try { session.setSessionActivity(openApp); } catch (Exception ignore) {} }
    String line = sub == null ? "" : sub;
    if (mp != null && prepared) {
      try { int p = mp.getCurrentPosition(); int d = mp.getDuration();
        // Example: sub "abc", p 65000, d 125000 gives "abc · 1:05 / 2:05"; with an empty sub it is
        // just "1:05 / 2:05".
        if (d > 0) line = (line.isEmpty() ? "" : line + " · ") + fmt(p) + " / " + fmt(d);
      } catch (Exception ignore) {}
    }
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, CHANNEL)
        : new Notification.Builder(this);
    b.setContentTitle(title == null || title.isEmpty() ? "رفيقي · قرآن كريم" : title)
     .setContentText(line)
     .setSmallIcon(android.R.drawable.ic_media_play)
     .setContentIntent(openApp)
     .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false)
     .setVisibility(Notification.VISIBILITY_PUBLIC);
    try { b.setLargeIcon(BitmapFactory.decodeResource(
        getResources(), getApplicationInfo().icon)); } catch (Exception ignore) {}
    ArrayList<Notification.Action> acts = new ArrayList<>();
    // The dimmed drawable marks previous as unavailable per hasList, but the button still sends
    // its action.
    acts.add(new Notification.Action.Builder(canPrev() ? android.R.drawable.ic_media_previous : R.drawable.ic_prev_dim, "السابق", svcAction(ACTION_PREV, 1)).build());
    // Icon and label follow the playing flag at build time, so refreshNotification has to run
    // after every change to playing.
    acts.add(new Notification.Action.Builder(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, playing ? "إيقاف مؤقت" : "تشغيل", svcAction(ACTION_TOGGLE, 2)).build());
    acts.add(new Notification.Action.Builder(canNext() ? android.R.drawable.ic_media_next : R.drawable.ic_next_dim, "التالي", svcAction(ACTION_NEXT, 3)).build());
    // Close sends ACTION_STOP, which runs stopAll and ends the service.
    acts.add(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "إغلاق", svcAction(ACTION_STOP, 4)).build());
    for (Notification.Action a : acts) b.addAction(a);
    if (session != null) {
      try {
        Notification.MediaStyle ms = new Notification.MediaStyle().setMediaSession(session.getSessionToken());
        // n = min(3, 4) = 3, so idx is {0,1,2} and the compact view shows previous, play/pause and
        // next; close appears only when expanded.
        int n = Math.min(3, acts.size()); int[] idx = new int[n]; for (int i = 0; i < n; i++) idx[i] = i;
        ms.setShowActionsInCompactView(idx);
        b.setStyle(ms);
      } catch (Exception ignore) {}
    }
    return b.build();
  }

  /**
   * Example: 3725000 ms gives s 3725, m 62, hr 1, then s 5 and m 2, so "1:02:05"; Locale.US keeps
   * the digits ASCII.
   */
  static String fmt(int ms) {
    if (ms < 0) ms = 0; int s = ms / 1000, m = s / 60, hr = m / 60;
    s %= 60; m %= 60;
    return hr > 0 ? String.format(Locale.US, "%d:%02d:%02d", hr, m, s)
                  : String.format(Locale.US, "%d:%02d", m, s);
  }

  /**
   * Pushes metadata, then playback state, then the notification; called after each state change
   * and on every third tick.
   */
  void refreshNotification() {
    updateMeta(); updateState();
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (nm != null) nm.notify(NOTIF_ID, buildNotification());
  }

  /* ============== أنظمة: بقاء الصوت الحي + تركيز + صوت ============== */

  AudioManager am; AudioFocusRequest focusRequest;

  /**
   * On API 26+ the request is built once and reused with the same listener; older versions request
   * focus with no listener, so focus loss does not pause there.
   */
  void acquireFocus() {
    if (am == null) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (focusRequest == null) focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          // استخدام الوسائط
          .setAudioAttributes(new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_MEDIA)
              .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
          .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
            @Override public void onAudioFocusChange(int c) {
              // Permanent and transient loss both pause; ducking losses are ignored, and nothing
              // resumes when focus comes back.
              if (c == AudioManager.AUDIOFOCUS_LOSS || c == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) pause();
            }
          }).build();
      am.requestAudioFocus(focusRequest);
    } else {
      am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
  }

  /**
   * The partial wake lock keeps the CPU running with the screen off; it is created once and
   * acquired only when not already held.
   */
  void acquireWake() {
    if (wake == null) {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      if (pm != null) wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "quran:playback");
    }
    // The timeout is 10,800,000 ms, after which the lock releases itself; toggle acquires it again
    // on resume.
    if (wake != null && !wake.isHeld()) wake.acquire(3 * 60 * 60 * 1000L); // حد علوي 3 ساعات
  }
  /**
   * Releases only a held lock, so repeated calls are harmless.
   */
  void releaseWake() { try { if (wake != null && wake.isHeld()) wake.release(); } catch (Exception ignore) {} }

  /* ============== التشغيل (MediaPlayer + إعادة محاولة) ============== */

  void play(String url, String t, String s) {
    // استئناف من آخر موضع إذا أعيد تشغيل نفس الرابط
    playFrom(url, t, s, url != null && url.equals(curUrl) && lastPos > 3000 ? lastPos : 0);
  }

  /** تشغيل من موضع محدد؛ بدون موضع يُستأنف آخر موضع لنفس الرابط. */
  void playFrom(String url, String t, String s, final int pos) {
    // A null URL is stored as "" in curUrl, while playTry still receives the original url.
    String cu = url == null ? "" : url;
    // A negative pos clamps to 0, meaning start from the beginning unless the resume rule below
    // applies.
    resumeMs = Math.max(0, pos);
    // Same URL with more than 3 s played resumes there; for example lastPos 95000 gives resumeMs
    // 95000.
    if (resumeMs == 0 && cu.equals(curUrl) && lastPos > 3000) resumeMs = lastPos;
    // A fresh start clears lastPos so an old position from another source is never applied later.
    if (resumeMs == 0) lastPos = 0;
    curUrl = cu; pauseReq = false;
    // attempt 0 leaves room for exactly one retry.
    playTry(url, t, s, 0);
  }

  void playTry(final String url, final String t, final String s, final int attempt) {
    // Flags are reset before the player is replaced, so ticks and the notification show BUFFERING
    // until onPrepared.
    title = t == null ? "" : t; sub = s == null ? "" : s; prepared = false; playing = false;
    // إذا كان آخر موضع محفوظ يخص نفس الرابط، يُستخدم للاستئناف
    if (resumeMs == 0 && lastPos > 3000 && url != null && url.equals(curUrl)) resumeMs = lastPos;
    acquireFocus(); acquireWake();
    // توجيه الصوت لمسار الوسائط
    ensureMediaRoute();
    // Each teardown step has its own try, so a failure in stop or reset does not skip release.
    if (mp != null) {
      try { mp.stop(); } catch (Exception ignore) {}
      try { mp.reset(); } catch (Exception ignore) {}
      try { mp.release(); } catch (Exception ignore) {}
      mp = null;
    }
    mp = new MediaPlayer();
    // First tick after 400 ms as a fallback; onPrepared reposts it at once. A retry still pending
    // for an earlier source is dropped with the old tick.
    h.removeCallbacksAndMessages(null); h.postDelayed(tick, 400);
    try {
      mp.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .setLegacyStreamType(AudioManager.STREAM_MUSIC)
          .build());
      // http and https sources go through the Uri overload with the app context; anything else is
      // passed as a path string.
      if (url != null && url.startsWith("http")) mp.setDataSource(getApplicationContext(), Uri.parse(url));
      else mp.setDataSource(url);

      // بعد الإعداد: قفزة للموضع ثم تشغيل
      mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override public void onPrepared(MediaPlayer player) {
          prepared = true;
          // Attaches effects to the new player's session id before playback starts.
          applyBoost();
          // لا نقفز لو قريب جداً من النهاية (≤4ث)
          try { int dur = player.getDuration();
            // Example with dur 300000: resumeMs 95000 seeks there; 298000 is not below 296000, so
            // it starts at 0 and clears; values from 1 to 2000 also start at 0; an unknown
            // duration still seeks.
            if (resumeMs > 2000 && (dur <= 0 || resumeMs < dur - 4000)) { player.seekTo(resumeMs); lastPos = resumeMs; }
            else if (resumeMs > 0) { resumeMs = 0; lastPos = 0; }
          } catch (Exception ignore) {}
          // إيقاف طُلب أثناء التحميل يبقى ساريًا
          if (!pauseReq) { player.start(); playing = true; }
          // applySpeed does nothing when the player already runs at the stored speed.
          applySpeed(player); applyBoost(); // يلزم إعادة تطبيق المكسب بعد بدء التشغيل
          refreshNotification();
          MainActivity.js("__onState(" + playing + ")");
          // Restarts the tick immediately so progress shows without waiting.
          h.removeCallbacks(tick); h.post(tick);
        }
      });
      mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override public void onCompletion(MediaPlayer player) {
          // Clearing curUrl and lastPos makes a replay of the same source start at 0; the queue
          // does not advance here, the UI gets __onEnded instead.
          playing = false; lastPos = 0; resumeMs = 0; curUrl = ""; releaseWake();
          refreshNotification();
          MainActivity.js("__onState(false)"); MainActivity.js("__onEnded()");
        }
      });
      mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override public boolean onError(MediaPlayer player, int what, int extra) {
          playing = false;
          // The position is captured before the retry so the second attempt can continue from it.
          try { int p = player.getCurrentPosition(); if (p > 0) lastPos = p; } catch (Exception ignore) {}
          // الاستئناف من آخر موضع عند إعادة المحاولة
          if (lastPos > 3000) { resumeMs = lastPos; }
          refreshNotification();
          // محاولة ثانية واحدة بعد نصف ثانية
          if (attempt == 0) {
            h.postDelayed(new Runnable() { @Override public void run() {
              playTry(url, t, s, 1);
            }}, 500);
            return true;
          }
          // The failed player is released, which also ends the tick loop.
          try { player.release(); } catch (Exception ignore) {} if (mp == player) mp = null; releaseWake();
          MainActivity.js("__onState(false)");
          MainActivity.js("__onError(" + what + "," + extra + ")");
          return true;
        }
      });
      // Refreshed before preparing so the new title and buffering state show immediately.
      refreshNotification();
      // Asynchronous; onPrepared or onError continues the flow on the main looper.
      mp.prepareAsync();
    } catch (Exception e) {
      // Synchronous setup failures such as a bad data source retry once the same way; a second
      // failure reports the exception class name, quoted, as the extra.
      if (attempt == 0) {
        h.postDelayed(new Runnable() { @Override public void run() {
          playTry(url, t, s, 1);
        }}, 500);
      } else {
        try { mp.release(); } catch (Exception ignore) {} mp = null; releaseWake();
        MainActivity.js("__onError(-1,'" + e.getClass().getSimpleName() + "')");
      }
    }
  }

  void toggle() {
    // Does nothing until prepared, so taps while buffering are ignored.
    if (mp == null || !prepared) return;
    try {
      // The decision uses mp.isPlaying(), not the playing flag.
      if (mp.isPlaying()) { mp.pause(); playing = false; releaseWake(); }
      else { mp.start(); playing = true; applySpeed(mp); acquireWake(); acquireFocus();
             h.removeCallbacks(tick); h.post(tick); }
    } catch (Exception ignore) {}
    // The UI receives the resulting flag even when the try block threw.
    refreshNotification(); MainActivity.js("__onState(" + playing + ")");
  }

  void pause() {
    // The player is paused only when prepared and playing, but the flag, notification and UI are
    // updated in every case; while buffering the pause is kept for onPrepared.
    if (mp != null && prepared && playing) { try { mp.pause(); } catch (Exception ignore) {} }
    if (mp != null && !prepared) pauseReq = true;
    playing = false; releaseWake(); refreshNotification(); MainActivity.js("__onState(false)");
  }

  void seek(int ms) {
    // Ignored before prepare; session state is pushed at once instead of waiting for the next
    // tick.
    if (mp != null && prepared) { try { mp.seekTo(ms); } catch (Exception ignore) {} updateState(); }
  }

  /* ============== صوت محسّن: معالج أصلي رسمي (تحسين فعلي) ============== */
  void applyBoost() {
    try {
      // No player or a gain of 0 or less removes any effect, so 0 dB plays the unprocessed signal.
      if (mp == null || boostDb <= 0) { releaseFx(); return; }
      int sid = mp.getAudioSessionId();
      if (sid == fxSession && boostDb == fxBoost) return; // مطبّق على نفس الجلسة/الدرجة
      // Old effects are released and the new session and gain are recorded before anything is
      // built.
      releaseFx(); fxSession = sid; fxBoost = boostDb;
      // 1) معالج ديناميكي رسمي (API 28+): محدّد مع رفع المكسب
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && buildLimiter(sid, boostDb)) {
        Log.i(TAG, "boost " + boostDb + " dB via limiter");
        return;
      }
      // 2) بديل: LoudnessEnhancer مع سقف (أقصى +6dB)
      int lim = Math.min(boostDb, 6);
      enh = new LoudnessEnhancer(sid);
      enh.setTargetGain(lim * 100); // بالميلّي بل: 100 = 1dB
      enh.setEnabled(true);
      Log.i(TAG, "boost " + lim + " dB via loudness enhancer (fallback)");
    } catch (Throwable e) { Log.w(TAG, "boost failed: " + e); }
  }

  /** DynamicsProcessing مع كسب دخل ومحدّد. يعيد true عند النجاح. */
  boolean buildLimiter(int sid, int db) {
    // Uses the time-resolution variant with two channels, pre- and post-EQ in use with zero bands,
    // one compressor band, and the limiter in use.
    try {
      DynamicsProcessing.Config cfg = new DynamicsProcessing.Config.Builder(
          DynamicsProcessing.VARIANT_FAVOR_TIME_RESOLUTION,
          2,  // قناتان
          true, 0, // pre EQ بلا نطاقات
          true, 1, // MBC نطاق واحد
          true, 0, // post EQ بلا نطاقات
          true)    // المحدّد
          .build();
      // Priority 0, attached to the player's audio session id.
      dp = new DynamicsProcessing(0, sid, cfg);
      // The gain in dB is applied to every channel's input, ahead of the limiter.
      dp.setInputGainAllChannelsTo(db); // رفع الكسب قبل المعالجة
      // Constructor order is in-use, enabled, link group, then attack, release, ratio, threshold
      // and post-gain.
      dp.setLimiterAllChannelsTo(new DynamicsProcessing.Limiter(
          true, true, 0, -1f, 5f, 60f, 20f, 0f));
      dp.setEnabled(true);
      return true;
    } catch (Throwable e) {
      Log.w(TAG, "limiter failed: " + e);
      // A partly built processor is released so releaseFx never finds it; false sends applyBoost
      // to the fallback.
      if (dp != null) { try { dp.release(); } catch (Throwable x) {} dp = null; }
      return false;
    }
  }

  void releaseFx() {
    // Each effect is disabled, then released, and the key is reset so the next applyBoost
    // rebuilds.
    if (dp != null) { try { dp.setEnabled(false); dp.release(); } catch (Throwable e) {} dp = null; }
    if (enh != null) { try { enh.setEnabled(false); enh.release(); } catch (Throwable e) {} enh = null; }
    fxSession = -1; fxBoost = -1;
  }

  /* ============== ضبط الإيقاع ============== */

  float speed = 1f;
  /**
   * Exceptions from reading or setting playback params are swallowed, leaving the current speed.
   */
  void applySpeed(MediaPlayer player) {
    if (player == null) return;
    try {
      // لا شيء إن كانت السرعة الحالية مطابقة
      if (Math.abs(player.getPlaybackParams().getSpeed() - speed) < 0.01f) return;
      player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
    } catch (Exception ignore) {}
  }

  // ضبط مسار الوسائط: وضع عادي وإطفاء مكبّر المكالمات
  void ensureMediaRoute() {
    try {
      if (am == null) am = (AudioManager) getSystemService(AUDIO_SERVICE);
      if (am == null) return;
      // Forces normal mode and turns the speakerphone off before each playback so audio takes the
      // media route.
      if (am.getMode() != AudioManager.MODE_NORMAL) am.setMode(AudioManager.MODE_NORMAL);
      if (am.isSpeakerphoneOn()) am.setSpeakerphoneOn(false);
      Log.i(TAG, "route mode=" + am.getMode() + " spk=" + am.isSpeakerphoneOn()
          + " vol=" + am.getStreamVolume(AudioManager.STREAM_MUSIC)
          + "/" + am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + " boost=" + boostDb);
    } catch (Exception e) { Log.w(TAG, "route: " + e); }
  }

  // الجسر: ضبط سرعة التشغيل
  void setSpeed(float s) {
    // Stored even when nothing plays; applied on the next onPrepared or toggle resume.
    speed = s;
    // يُحفَظ فوراً كي يعيش عبر الإغلاق/قتل الخدمة (يُسترجع عند onCreate)
    try { getSharedPreferences("quran", MODE_PRIVATE).edit().putFloat("speed", s).apply(); }
    catch (Exception ignore) {}
    // Applied live only while playing.
    if (mp != null && prepared && playing) {
      applySpeed(mp);
      applyBoost();
    }
  }

  void stopAll() {
    // The tick and any pending retry are removed first so neither reads or starts a player.
    playing = false; h.removeCallbacksAndMessages(null);
    // mp is set to null so toggle, seek and the tick become no-ops.
    if (mp != null) { try { mp.reset(); mp.release(); } catch (Exception ignore) {} mp = null; }
    releaseFx(); releaseWake();
    // يُترك التركيز الصوتي كي لا يوقف مستمعه خدمة أُغلقت ويعيد إشعارها
    try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { if (focusRequest != null) am.abandonAudioFocusRequest(focusRequest); }
          else if (am != null) am.abandonAudioFocus(null); } catch (Exception ignore) {}
    // The session is only deactivated here; onDestroy releases it.
    if (session != null) { try { session.setActive(false); } catch (Exception ignore) {} }
    MainActivity.js("__onState(false)");
    // stopForeground(true) removes the notification, then stopSelf ends the service, which leads
    // to onDestroy.
    stopForeground(true); stopSelf();
  }

  /* ============== دورة الحياة ============== */

  @Override public void onDestroy() {
    // Mirrors stopAll's cleanup, and also releases the session and clears inst.
    h.removeCallbacks(tick);
    if (mp != null) { try { mp.release(); } catch (Exception ignore) {} mp = null; }
    releaseFx();
    if (session != null) { try { session.release(); } catch (Exception ignore) {} session = null; }
    releaseWake(); inst = null;
    super.onDestroy();
  }
}
