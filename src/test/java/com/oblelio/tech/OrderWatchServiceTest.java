package com.oblelio.tech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Vibrator;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Runs the service as the app starts it, against a loopback orders API (the URL surefire sets). */
@RunWith(RobolectricTestRunner.class)
public class OrderWatchServiceTest {
    private static final String A1 = "{\"id\":\"1\",\"order_no\":\"A1\",\"service_name\":\"推拿\",\"pay_amount\":\"99\"}";
    private static final String B7 = "{\"order_no\":\"B7\",\"service\":{\"name\":\"足疗\"}}";
    private static HttpServer server;
    private static volatile int status;
    private static volatile String body;
    private static volatile String auth;
    private static volatile int polls;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<OrderWatchService> svc;

    @BeforeClass
    public static void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
        server.createContext("/api/technician/orders", ex -> {
            polls++;
            auth = ex.getRequestHeaders().getFirst("Authorization");
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }

    @AfterClass
    public static void shutDown() { server.stop(0); }

    private static void answer(int code, String json) { status = code; body = json; }

    private static String items(String... orders) {
        return "{\"success\":true,\"data\":{\"items\":[" + String.join(",", orders) + "]}}";
    }

    private void start(String token) {
        polls = 0;
        auth = null;
        OrderWatchService.start(app, token);
        svc = Robolectric.buildService(OrderWatchService.class, shadowOf(app).getNextStartedService())
            .create().startCommand(0, 1);
    }

    private void advance(long ms) {
        HandlerThread t = ReflectionHelpers.getField(svc.get(), "handlerThread");
        shadowOf(t.getLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<Notification> orderNotifications() {
        List<Notification> out = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ("oblelio_new_order".equals(n.getChannelId())) out.add(n);
        }
        return out;
    }

    /** Instrumenting the app's package puts its clock on Robolectric's, which stands still within one poll. */
    @Test
    @Config(instrumentedPackages = "com.oblelio.tech")
    public void baselineThenEachNewOrderNotifiesOnce() {
        answer(200, items(A1));
        start("tok");
        Notification keep = shadowOf(svc.get()).getLastForegroundNotification();
        assertEquals("趣伴技师端 · 接单中", keep.extras.getString(Notification.EXTRA_TITLE));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(keep.getChannelId()).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("oblelio_new_order").getImportance());

        advance(1999);
        assertEquals(0, polls);
        advance(1);
        assertEquals(1, polls);
        assertEquals("Bearer tok", auth);
        assertEquals(0, orderNotifications().size());

        answer(200, items(A1, "{\"id\":\"2\",\"order_no\":\"A2\",\"service_name\":\"推拿\",\"pay_amount\":\"99\"}", B7));
        advance(15_000);
        List<Notification> posted = orderNotifications();
        assertEquals(2, posted.size());
        List<String> texts = new ArrayList<>();
        for (Notification n : posted) {
            assertEquals("🔔 您有新的待接订单", n.extras.getString(Notification.EXTRA_TITLE));
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        assertTrue(texts.toString(), texts.contains("推拿（¥99） A2") && texts.contains("足疗 B7"));
        assertArrayEquals(new long[]{0, 400, 200, 400, 200, 600},
            shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/technician", tap.getStringExtra("goto"));

        advance(15_000);
        assertEquals(2, orderNotifications().size());
        answer(200, items(A1, B7));
        advance(15_000);
        answer(200, items(A1, B7, "{\"id\":\"2\",\"order_no\":\"A2\"}"));
        advance(15_000);
        assertEquals(3, orderNotifications().size());
        svc.destroy();
    }

    @Test
    public void ignoredAnswersKeepTheBaseline() {
        answer(200, items(A1));
        start("tok");
        advance(2000);
        String[][] ignored = {
            {"500", items(A1, B7)},
            {"200", "<html>busy</html>"},
            {"200", "{\"success\":false,\"data\":{\"items\":[" + B7 + "]}}"},
            {"200", "{\"success\":true}"},
            {"200", "{\"success\":true,\"data\":{}}"},
            {"200", items(A1, "{\"service_name\":\"无单号\"}")},
        };
        for (String[] a : ignored) {
            answer(Integer.parseInt(a[0]), a[1]);
            advance(15_000);
            assertEquals(a[1], 0, orderNotifications().size());
        }
        answer(200, items(A1, B7));
        advance(15_000);
        assertEquals(1, orderNotifications().size());
        assertFalse(shadowOf(svc.get()).isStoppedBySelf());
        svc.destroy();
    }

    @Test
    public void signedOutStopsTheService() {
        for (int code : new int[]{401, 403}) {
            answer(code, "{}");
            start("tok");
            advance(2000);
            assertTrue(shadowOf(svc.get()).isStoppedBySelf());
            assertTrue(shadowOf(svc.get()).isForegroundStopped());
            advance(60_000);
            assertEquals(1, polls);
        }
        start("");
        advance(2000);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertEquals(0, polls);
    }

    @Test
    public void stopActionStopsTheService() {
        answer(200, items(A1));
        start("tok");
        OrderWatchService.stop(app);
        svc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        advance(60_000);
        assertEquals(0, polls);
    }

    @Test
    public void stickyRestartKeepsTheToken() {
        answer(200, items(A1));
        start("tok");
        svc.get().onStartCommand(null, 0, 2);
        OrderWatchService.start(app, "");
        svc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        advance(2000);
        assertEquals("Bearer tok", auth);
        svc.destroy();
    }
}
