package com.oblelio.tech;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void gotoPicksThePageAndNewIntentsLoadTheirs() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("goto", "/technician");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        assertEquals("https://api.orders.example/technician", shadowOf(webView(c.get())).getLastLoadedUrl());
        c.newIntent(new Intent().putExtra("goto", "/orders/7"));
        assertEquals("https://api.orders.example/orders/7", shadowOf(webView(c.get())).getLastLoadedUrl());
    }

    @Test
    public void withoutGotoLoadsTheOrigin() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertEquals("https://api.orders.example/", shadowOf(webView(a)).getLastLoadedUrl());
        assertEquals("趣伴技师端", a.getString(R.string.app_name));
        assertEquals("趣伴技师端", a.getActionBar().getTitle());
        assertEquals(R.mipmap.ic_launcher, a.getApplicationInfo().icon);
    }

    @Test
    public void bridgeStartsAndStopsOrderWatch() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(webView(a)).getJavascriptInterface("OrderWatch");
        Application app = RuntimeEnvironment.getApplication();
        bridge.start("tok");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OrderWatchService.ACTION_START, started.getAction());
        assertEquals("tok", started.getStringExtra(OrderWatchService.EXTRA_TOKEN));
        bridge.stop();
        assertEquals(OrderWatchService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    }

    static WebView webView(MainActivity a) {
        return (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }
}
