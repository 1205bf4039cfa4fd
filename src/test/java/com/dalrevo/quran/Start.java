/*
 * Starts the app under Robolectric as the launcher would: MainActivity with the optional
 * -Dscreen / -Dtab extras, then the WebView's part (the page finishes loading), and prints what
 * the app showed. Run: mvn -q test -Dtest=Start -Dscreen=athkar -Dtab=sabah
 */
package com.dalrevo.quran;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() {
    Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    if (System.getProperty("screen") != null) i.putExtra("screen", System.getProperty("screen"));
    if (System.getProperty("tab") != null) i.putExtra("tab", System.getProperty("tab"));
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
    WebView web = c.get().web;
    shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    ShadowLooper.idleMainLooper();
    System.out.println("activity: " + c.get().getClass().getName() + " resumed");
    System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
    System.out.println("bridge: " + shadowOf(web).getJavascriptInterface("Android"));
    System.out.println("script run in the page: " + shadowOf(web).getLastEvaluatedJavascript());
  }
}
