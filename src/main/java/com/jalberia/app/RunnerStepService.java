/*
 * A foreground service that listens to the cumulative hardware step counter and turns it into a
 * per-day step count shown in a persistent notification. Today's steps are the hardware value
 * minus a per-day base kept in SharedPreferences, along with the last hardware value seen. The
 * base is rebuilt when the date key changes or no base for today was loaded, and it is shifted
 * when the counter falls below its last saved value. Each event updates the static fields the
 * plugin reads, refreshes the notification and calls the static listener if one is set. onCreate
 * reaches startForeground even on devices without the sensor.
 */
package com.jalberia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 跑步行期 - 原生计步前台服务
 *
 * 传感器直连、前台通知常驻(类似微信计步)
 *   - 持续监听 STEP_COUNTER 传感器(硬件累计步数)
 *   - 以 SharedPreferences 中当天的基准值(base)为基准,
 *     todaySteps = currentAccumulated - base
 *   - 日期切换时自动更新基准值
 */
public class RunnerStepService extends Service implements SensorEventListener {

    /**
     * Called on the sensor event callback with the computed count for today.
     */
    public interface OnStepUpdateListener {
        void onStepUpdate(long todaySteps);
    }

    public static final int NOTIFICATION_ID = 2;
    public static final String CHANNEL_ID = "runner_step";

    // 计步数据存储 SharedPreferences
    private static final String PREF_NAME = "runner_step_prefs";
    /**
     * The base is stored under this prefix plus the yyyyMMdd key, and KEY_BASE_DATE records which
     * day the latest saved base belongs to.
     */
    private static final String KEY_BASE_PREFIX = "step_base_";
    private static final String KEY_BASE_DATE = "step_base_date";
    /**
     * The raw hardware value, saved after every event; it seeds the next day's base and detects
     * counter resets.
     */
    private static final String KEY_LAST_HARDWARE = "step_last_hardware";

    // 静态变量供 Plugin 同进程读取步数
    private static volatile long sLastTodaySteps = 0;
    private static volatile String sLastDate = "";
    private static volatile OnStepUpdateListener sStepUpdateListener = null;
    private static volatile boolean sSensorSupported = false;

    public static long getLastTodaySteps() { return sLastTodaySteps; }
    public static String getLastDate() { return sLastDate; }
    public static boolean isSensorSupported() { return sSensorSupported; }
    public static void setStepUpdateListener(OnStepUpdateListener listener) {
        sStepUpdateListener = listener;
    }

    private SensorManager sensorManager = null;
    private Sensor stepCounter = null;

    private long lastHardwareSteps = -1;
    /**
     * Long.MIN_VALUE marks that no base for today exists yet.
     */
    private long baseValue = 0;
    private String currentDate = "";

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        stepCounter = null;
        sSensorSupported = false;
        if (sensorManager != null) {
            stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            sSensorSupported = (stepCounter != null);
        }
        if (!sSensorSupported) {
            // The service still enters the foreground, as a service started through
            // startForegroundService must, but it never registers a sensor listener, so the
            // notification keeps showing "--".
            startForegroundSafe("今日步数：--", "设备不支持计步传感器");
            return;
        }
        // The base is loaded before the listener is registered so the first event already sees
        // today's stored base or the MIN_VALUE marker.
        loadBase();
        startForegroundSafe("今日步数：0", "后台持续计步中，像微信一样");
        sensorManager.registerListener(this, stepCounter, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            // TYPE_STEP_COUNTER reports steps since the last reboot as a float in values[0].
            long hardwareSteps = (long) event.values[0];
            lastHardwareSteps = hardwareSteps;
            String today = currentDateKey();
            // 日期变化或尚无基准：重新计算基准值
            if (!today.equals(currentDate) || baseValue == Long.MIN_VALUE) {
                currentDate = today;
                baseValue = computeNewBase(hardwareSteps);
                saveBase(today, baseValue);
            } else {
                // 当天重启：硬件值从0重新累计，基准值减去重启前的硬件值，保留今天已走的步数
                long lastHardware = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                        .getLong(KEY_LAST_HARDWARE, -1);
                // Example: base 10000 and last saved hardware 10800 (800 steps today); after a
                // reboot hardware reads 5, so base becomes -800 and today = 5 - (-800) = 805.
                if (hardwareSteps < lastHardware) {
                    baseValue -= lastHardware;
                    saveBase(today, baseValue);
                }
            }
            long todaySteps = hardwareSteps - baseValue;
            // Clamped so a base above the hardware value shows 0 rather than a negative count.
            if (todaySteps < 0) todaySteps = 0;
            sLastTodaySteps = todaySteps;
            sLastDate = today;
            // 记录最后硬件值（日期切换时作为新基准）
            saveLastHardware(hardwareSteps);
            updateNotification(todaySteps);
            // 通知 Plugin 层事件推送
            OnStepUpdateListener listener = sStepUpdateListener;
            if (listener != null) {
                listener.onStepUpdate(todaySteps);
            }
        } catch (Exception e) {}
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onDestroy() {
        try {
            if (sensorManager != null && stepCounter != null) {
                // unregisterListener(this) removes this service from every sensor it listens to.
                sensorManager.unregisterListener(this);
            }
        } catch (Exception e) {}
        super.onDestroy();
    }

    // ═══════════════ 内部：基准值管理 ═══════════════

    private void loadBase() {
        currentDate = currentDateKey();
        SharedPreferences sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String savedDate = sp.getString(KEY_BASE_DATE, "");
        if (currentDate.equals(savedDate)) {
            // Falls back to 0 if the date matches but the base key for that day is missing.
            baseValue = sp.getLong(KEY_BASE_PREFIX + currentDate, 0);
        } else {
            baseValue = Long.MIN_VALUE; // 待首次 onSensorChanged 时赋值
        }
    }

    private long computeNewBase(long hardwareValue) {
        // 以上一次硬件值作为新基准
        long lastHardware = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .getLong(KEY_LAST_HARDWARE, -1);
        // The previous hardware value is used only if it exists and is not above the current one.
        // A larger stored value means the counter restarted, so the current value becomes the base
        // and today starts at 0; e.g. stored 12000 and now 300 gives base 300.
        if (lastHardware >= 0 && lastHardware <= hardwareValue) {
            return lastHardware;
        }
        // 没有可用历史值：以当前值为基准，本次为0
        return hardwareValue;
    }

    private void saveBase(String date, long value) {
        // The base and its date are written in one edit so they stay consistent; apply writes
        // asynchronously.
        getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit()
                .putLong(KEY_BASE_PREFIX + date, value)
                .putString(KEY_BASE_DATE, date)
                .apply();
    }

    private void saveLastHardware(long value) {
        getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit()
                .putLong(KEY_LAST_HARDWARE, value)
                .apply();
    }

    private String currentDateKey() {
        // Uses the device's default time zone, so the day changes at local midnight; Locale.US
        // keeps the digits ASCII.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    // ═══════════════ 内部：通知 ═══════════════

    private void updateNotification(long todaySteps) {
        try {
            NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr == null) return;
            Notification n = buildNotification("今日步数：" + todaySteps, "后台持续计步中，像微信一样");
            // Posting under the same ID as the foreground notification replaces its text instead
            // of adding a second notification.
            mgr.notify(NOTIFICATION_ID, n);
        } catch (Exception e) {}
    }

    private void startForegroundSafe(String title, String text) {
        Notification n = buildNotification(title, text);
        // Tries the health service type first on Android 14, then the special-use type on Android
        // 10+, then the untyped call; each typed failure is swallowed so the next one is tried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
                return;
            } catch (Exception e) {}
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                return;
            } catch (Exception e) {}
        }
        startForeground(NOTIFICATION_ID, n);
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8+ notifications posted to CHANNEL_ID only show once this channel exists;
            // LOW importance keeps it silent.
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                    "今日步数", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("微信式后台计步常驻通知");
            NotificationManager mgr = getSystemService(NotificationManager.class);
            if (mgr != null) mgr.createNotificationChannel(ch);
        }
    }

    private Notification buildNotification(String title, String text) {
        // 点击通知打开主界面 MainActivity
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_menu_myplaces)
                .setContentIntent(pi)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
    }
}
