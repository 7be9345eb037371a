/*
 * Runs as a foreground service that polls a pending-orders endpoint on its own background thread
 * and raises a high-importance notification plus a vibration for each order id that was absent
 * from the previous successful poll. The static start and stop helpers only send intents.
 * onStartCommand stores the bearer token, creates the worker thread once, registers the channels,
 * posts the ongoing placeholder notification and schedules the first poll 2 s later. Each poll
 * task reposts itself every 15 s while the volatile running flag stays true, and knownOrderIds
 * plus firstPoll carry the baseline from one poll to the next.
 */
package com.oblelio.tech;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 接单守护服务。
 *
 * 以前台服务运行，在独立 HandlerThread 中每 15s 轮询一次待接订单
 * （GET /api/technician/orders?status=pending，Authorization: Bearer token，超时 8s）。
 * 相对上一次轮询出现新的订单 id 时，弹出高重要性通知并震动；
 * 401/403 时停止服务，其他异常全部忽略，下个周期再试。
 */
public class OrderWatchService extends Service {

    private static final String CH_ORDER = "oblelio_new_order"; // 重要性 HIGH：弹头+声音+横幅
    private static final String CH_KEEP  = "oblelio_orderwatch_keep"; // 重要性 LOW：前台通知只占位
    /**
     * Fixed ID for the placeholder notification, also reused as its PendingIntent request code;
     * reposting under the same ID replaces the notification instead of adding one.
     */
    private static final int NOTIF_KEEP_ID = 1001;
    /**
     * Also the PendingIntent request code for every order notification, so all of them share one
     * PendingIntent; their extras are identical, so any tap opens the same screen.
     */
    private static final int NOTIF_ORDER_BASE = 2000; // 每条新订单独立 ID，叠加不吞
    /**
     * Read once at class load from the JVM system property, falling back to the built-in default;
     * setting the property later has no effect.
     */
    private static final String API_URL = System.getProperty("oblelio.api.url", "https://api.orders.example/api/technician/orders?status=pending");
    private static final long POLL_INTERVAL_MS = 15_000L;

    public static final String ACTION_START = "com.oblelio.tech.ORDERWATCH_START";
    public static final String ACTION_STOP  = "com.oblelio.tech.ORDERWATCH_STOP";
    public static final String EXTRA_TOKEN  = "token";

    /**
     * Written on the main thread in onStartCommand and read on the worker thread in pollOnce; a
     * missing or empty extra leaves the previous value in place.
     */
    private volatile String token = null;
    /**
     * Cleared from the main thread or the worker thread; poll tasks check it before polling and
     * again before rescheduling.
     */
    private volatile boolean running = false;

    // HandlerThread 独立工作线程，避免 IO 阻塞主线程 / Service onStartCommand
    private HandlerThread handlerThread;
    private Handler handler;
    private Runnable pollTask;
    // 上一次轮询到的 order id —— 只有新出现的 id 才通知，避免重复骚扰
    private final Set<String> knownOrderIds = new HashSet<>();
    /**
     * Stays true until a poll parses all the way to the end, so a failed or non-200 poll leaves
     * the baseline to be taken by the next one.
     */
    private boolean firstPoll = true;
    // 新订单通知 ID 序号：以服务创建时的时间戳起，每条递增
    private int orderNotifSeq = (int) (System.currentTimeMillis() % 100000);

    // ─────────────────── public helpers ───────────────────
    public static void start(Context ctx, String token) {
        // A null token is sent as an empty string, which onStartCommand ignores, so a stored token
        // survives; on O+ startForegroundService requires the service to call startForeground
        // soon, which onStartCommand does on every start.
        try {
            Intent i = new Intent(ctx, OrderWatchService.class);
            i.setAction(ACTION_START);
            i.putExtra(EXTRA_TOKEN, token == null ? "" : token);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(i);
            } else {
                ctx.startService(i);
            }
        } catch (Exception e) {
            // 启动失败（如后台不允许启动前台服务）时静默忽略
        }
    }

    /**
     * Sends a STOP action through startService rather than calling stopService, so onStartCommand
     * runs stopSelfSafely and removes the pending poll callback.
     */
    public static void stop(Context ctx) {
        try {
            Intent i = new Intent(ctx, OrderWatchService.class);
            i.setAction(ACTION_STOP);
            ctx.startService(i);
        } catch (Exception ignored) {}
    }

    // ─────────────────── Service 生命周期 ───────────────────
    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * On a sticky restart the intent is null, so a fresh instance keeps a null token and its first
     * poll stops the service; repeated START intents refresh the token and the placeholder but do
     * not start a second poll chain while running is true.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String act = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(act)) {
            stopSelfSafely();
            return START_NOT_STICKY;
        }
        if (intent != null) {
            String t = intent.getStringExtra(EXTRA_TOKEN);
            if (t != null && t.length() > 0) token = t;
        }
        // 起 HandlerThread（只起一次）
        if (handlerThread == null) {
            handlerThread = new HandlerThread("oblelio-orderwatch");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        // 确保渠道存在（Android 8+）
        ensureChannels();
        // 起前台通知
        startForegroundCompat();
        // 启动 15s 周期轮询
        if (!running) {
            running = true;
            // Entering the running state resets the baseline, so the first poll after a start only
            // records ids and never notifies.
            firstPoll = true;
            knownOrderIds.clear();
            scheduleNext(2000L);       // 服务拉起 2s 后触发首次轮询
        }
        return START_STICKY;
    }

    /**
     * Reached from the main thread on a STOP intent and from the worker thread in pollOnce;
     * handler is copied to a local because onDestroy can null the field.
     */
    private void stopSelfSafely() {
        running = false;
        Handler h = handler;
        if (pollTask != null && h != null) h.removeCallbacks(pollTask);
        try { stopForeground(true); } catch (Exception ignored) {}
        stopSelf();
    }

    // ─────────────────── 轮询调度 ───────────────────
    private void scheduleNext(long delayMs) {
        // Each call replaces pollTask, so removeCallbacks only targets the most recently posted
        // runnable.
        pollTask = new Runnable() {
            @Override public void run() {
                if (!running) return;
                pollOnce();
                // Checked again because pollOnce may have stopped the service on 401/403 or on an
                // empty token.
                if (running) scheduleNext(POLL_INTERVAL_MS);
            }
        };
        // onDestroy may null the handler on the main thread after this run's running check.
        Handler h = handler;
        if (h != null) h.postDelayed(pollTask, delayMs);
    }

    private void pollOnce() {
        String t = token;
        // An empty token cannot authenticate, so the service stops instead of polling forever.
        if (t == null || t.length() == 0) { stopSelfSafely(); return; }

        HttpURLConnection conn = null;
        try {
            URL url = new URL(API_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer " + t);
            conn.setRequestProperty("Accept", "application/json");

            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                // 登出或 token 失效 — 立即停止轮询，前台通知也随之消失
                stopSelfSafely();
                return;
            }
            // Any other non-200 code returns without touching knownOrderIds or firstPoll.
            if (code != HttpURLConnection.HTTP_OK) return;

            String body = readAll(conn.getInputStream());
            JSONObject resp = new JSONObject(body);
            // Expects an envelope of success true with data.items as an array; any other shape is
            // treated as a skipped poll.
            if (!resp.optBoolean("success", false)) return;
            JSONObject data = resp.optJSONObject("data");
            if (data == null) return;
            JSONArray items = data.optJSONArray("items");
            if (items == null) return;

            Set<String> currentIds = new HashSet<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                if (o == null) continue;
                String oid = o.optString("id", "");
                // An item without a usable id falls back to order_no; an item with neither is
                // skipped and stays out of the baseline.
                if (oid.length() == 0) oid = o.optString("order_no", "");
                if (oid.length() == 0) continue;
                currentIds.add(oid);
                // 首次轮询只做基线，不发通知（防止服务一启动就弹出一堆旧单）
                if (!firstPoll && !knownOrderIds.contains(oid)) {
                    notifyNewOrder(o);
                }
            }
            // 用本次结果替换旧集合，已消失的 id 随之清理，集合不会无限膨胀
            knownOrderIds.clear();
            knownOrderIds.addAll(currentIds);
            firstPoll = false;
        } catch (Exception e) {
            // 网络波动 / JSON 解析失败 / 超时 — 本次轮询失败，下个周期再试
        } finally {
            // Runs on every path, including the 401/403 early return.
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    // ─────────────────── 新订单通知 ───────────────────
    private void notifyNewOrder(JSONObject order) {
        try {
            // 拼内容：服务名 + 价格 + 订单号
            String svcName = order.optString("service_name", "");
            // The title falls back from service_name to service.name to a fixed label; for
            // example, pay_amount "99" and order_no "N1" give "label（¥99） N1".
            if (svcName.length() == 0) {
                JSONObject s = order.optJSONObject("service");
                if (s != null) svcName = s.optString("name", "");
            }
            if (svcName.length() == 0) svcName = "新订单";
            String payAmount = order.optString("pay_amount", "");
            String orderNo   = order.optString("order_no", "");
            String preview = svcName
                + (payAmount.length() > 0 ? "（¥" + payAmount + "）" : "")
                + (orderNo.length() > 0 ? " " + orderNo : "");

            // 点击通知 → 拉起 MainActivity，注入 goto /technician
            Intent launch = new Intent(this, MainActivity.class);
            launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launch.putExtra("goto", "/technician");
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            // FLAG_IMMUTABLE has existed since API 23, and recent Android versions reject
            // PendingIntents without a mutability flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) piFlags |= PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getActivity(this, NOTIF_ORDER_BASE, launch, piFlags);

            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                b = new Notification.Builder(this, CH_ORDER);
            } else {
                b = new Notification.Builder(this);
                // Before O there are no channels, so builder priority stands in for the channel's
                // HIGH importance.
                b.setPriority(Notification.PRIORITY_MAX);
            }
            // Uses the system info icon when the application declares no icon (0).
            int icon = getApplicationInfo().icon;
            b.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
             .setContentTitle("🔔 您有新的待接订单")
             .setContentText(preview)
             .setStyle(new Notification.BigTextStyle().bigText(preview))
             .setAutoCancel(true)
             .setContentIntent(pi)
             .setDefaults(Notification.DEFAULT_ALL)
             .setVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // 每条新订单独立 ID（递增序号 mod 100000 + base），同一毫秒内的多条也叠加不吞
            int id = NOTIF_ORDER_BASE + (orderNotifSeq++ % 100000);
            if (nm != null) {
                nm.notify(id, b.build());
            }
            // 额外调用 Vibrator 震动
            buzz();
        } catch (Exception ignored) {}
    }

    private void buzz() {
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            // Delay 0, then on 400, off 200, on 400, off 200, on 600 ms; -1 plays the waveform
            // once with no repeat. It matches the order channel's pattern.
            long[] pattern = new long[]{0, 400, 200, 400, 200, 600};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect eff = VibrationEffect.createWaveform(pattern, -1);
                v.vibrate(eff);
            } else {
                v.vibrate(pattern, -1);
            }
        } catch (Exception ignored) {}
    }

    // ─────────────────── 前台保活（静默占位）───────────────────
    private void startForegroundCompat() {
        // Called on every start command; with the same ID each call updates the single ongoing
        // notification.
        try {
            Intent launch = new Intent(this, MainActivity.class);
            launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) piFlags |= PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getActivity(this, NOTIF_KEEP_ID, launch, piFlags);

            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                b = new Notification.Builder(this, CH_KEEP);
            } else {
                b = new Notification.Builder(this);
                b.setPriority(Notification.PRIORITY_LOW);
            }
            int icon = getApplicationInfo().icon;
            b.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
             .setContentTitle("趣伴技师端 · 接单中")
             .setContentText("正在为您守候新订单")
             .setOngoing(true)
             .setAutoCancel(false)
             .setContentIntent(pi);
            startForeground(NOTIF_KEEP_ID, b.build());
        } catch (Exception ignored) {}
    }

    // ─────────────────── 渠道（Android 8+ 强制）───────────────────
    private void ensureChannels() {
        // Creating a channel that already exists does not change the importance, sound or
        // vibration a user has set; only its name and description update.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // 订单渠道：HIGH → 弹头 + 声音；PUBLIC → 锁屏明文；setVibrationPattern 双重保险
        NotificationChannel ch = new NotificationChannel(
            CH_ORDER, "新订单提醒", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("有新的待接订单时弹出通知（锁屏/横幅/响铃）");
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{0, 400, 200, 400, 200, 600});
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.setShowBadge(true);
        nm.createNotificationChannel(ch);

        // 保活渠道：LOW 不打扰
        NotificationChannel keep = new NotificationChannel(
            CH_KEEP, "接单守护", NotificationManager.IMPORTANCE_LOW);
        keep.setDescription("保持接单服务在后台运行");
        keep.setShowBadge(false);
        nm.createNotificationChannel(keep);
    }

    // ─────────────────── HTTP helper ───────────────────
    private static String readAll(InputStream in) throws Exception {
        // readLine drops the line breaks; JSON forbids raw newlines inside strings, so the joined
        // text parses the same.
        BufferedReader r = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) sb.append(line);
        r.close();
        return sb.toString();
    }

    @Override
    public void onDestroy() {
        running = false;
        try {
            // Removes only the pending task; a poll already running sees running false before it
            // reschedules.
            if (handler != null && pollTask != null) handler.removeCallbacks(pollTask);
        } catch (Exception ignored) {}
        try {
            // quitSafely lets the message being processed finish before the looper exits.
            if (handlerThread != null) handlerThread.quitSafely();
        } catch (Exception ignored) {}
        // Nulling handlerThread makes the next onStartCommand build a fresh worker thread.
        handlerThread = null; handler = null;
        super.onDestroy();
    }
}
