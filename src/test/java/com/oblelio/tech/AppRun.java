package com.oblelio.tech;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The app's start here: runs it under Robolectric, the stand-in for the device, against the orders API
 * that -Doblelio.api.url names (stubs/OrdersApi.java). It does only what the device and the web page
 * would: launches MainActivity, calls the page's bridge start(token), starts the service the app asked
 * for, runs the poll thread in step with real time and taps each new-order notification.
 * Run: mvn test -Dtest=AppRun -Doblelio.api.url=URL -Dtoken=TOKEN [-Dseconds=120]
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = MainActivityTest.webView(activity.get());
        System.out.println("MainActivity loads " + shadowOf(web).getLastLoadedUrl());

        // The page, after login, hands the token to the bridge.
        ((MainActivity.Bridge) shadowOf(web).getJavascriptInterface("OrderWatch")).start(System.getProperty("token", ""));
        ServiceController<OrderWatchService> service = Robolectric.buildService(
            OrderWatchService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Looper poll = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("oblelio-orderwatch")) poll = ((HandlerThread) t).getLooper();
        }

        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        List<Notification> seen = new ArrayList<>();
        long seconds = Long.getLong("seconds", 120);
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end && !shadowOf(service.get()).isStoppedBySelf()) {
            Thread.sleep(1000);
            shadowOf(poll).idleFor(Duration.ofSeconds(1));
            for (Notification n : nm.getAllNotifications()) {
                if (seen.contains(n)) continue;
                seen.add(n);
                System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                if (!"oblelio_new_order".equals(n.getChannelId())) continue;
                n.contentIntent.send();
                activity.newIntent(shadowOf(app).getNextStartedActivity());
                System.out.println("tapped: MainActivity loads " + shadowOf(web).getLastLoadedUrl());
            }
        }
        System.out.println(shadowOf(service.get()).isStoppedBySelf()
            ? "order watch stopped itself (signed out)" : "run ended after " + seconds + " s");
        service.destroy();
    }
}
