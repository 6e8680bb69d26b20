/*
 * Tests RunnerStep, which starts RunnerStepService as a foreground service turning the cumulative
 * hardware step counter into today's steps. Today's count is the reading minus a per-day base
 * stored in SharedPreferences, and it is pushed to the web layer and shown in the notification.
 * The tests add the step sensor, grant or refuse permissions, and send counter readings to the
 * service. They also cover the base rules across days and reboots, and the notification and
 * battery-settings helpers.
 */
package com.jalberia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class RunnerStepPluginTest extends BridgeTestCase {

    /**
     * Same yyyyMMdd form as the date in the step_base_ keys seeded below.
     */
    private static final String TODAY = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());

    /**
     * Without this call the shadow SensorManager has no step counter, so the plugin sees the
     * device as unsupported.
     */
    private void addStepCounter() {
        shadowOf(activity.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
    }

    /**
     * The value is the counter's running total, not a per-event increment.
     */
    private void sendSteps(long hardwareSteps) {
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        Sensor stepCounter = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepCounter, new float[] { hardwareSteps }).build());
        // Runs the main-thread work triggered by the event, such as the web push and the
        // notification update.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void countsTodayStepsAndPushesThemToTheWebLayer() throws Exception {
        addStepCounter();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        // Registered before start, so stepUpdate events are delivered as replies under this
        // listener's callbackId.
        String listenerId = post("RunnerStep", "addListener", "{\"eventName\":\"stepUpdate\"}");
        assertTrue(call("RunnerStep", "start", "{}").getBoolean("success"));
        // start only asks for the service; the test builds the service itself from this intent.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(RunnerStepService.class.getName(), started.getComponent().getClassName());

        // 系统随后创建前台服务
        ServiceController<RunnerStepService> service = Robolectric.buildService(RunnerStepService.class, started).create();
        // No base exists yet, so the first reading, 1000, becomes the base and 1020 gives 1020 -
        // 1000 = 20.
        sendSteps(1000);
        sendSteps(1020);
        JSONObject event = reply(listenerId);
        assertEquals(20, event.getJSONObject("data").getLong("steps"));

        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The foreground notification is posted under NOTIFICATION_ID and its title shows the same
        // count.
        Notification notification = shadowOf(notifications).getNotification(RunnerStepService.NOTIFICATION_ID);
        assertEquals("今日步数：20", notification.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens MainActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // The query reads the same count as the push, stamped with today's date key.
        JSONObject today = call("RunnerStep", "getTodaySteps", "{}").getJSONObject("data");
        assertEquals(20, today.getLong("steps"));
        assertEquals(TODAY, today.getString("date"));

        String stopId = post("RunnerStep", "stop", "{}");
        assertTrue(reply(stopId).getBoolean("success"));
        Intent stopped = shadowOf(activity.getApplication()).getNextStoppedService();
        assertEquals(RunnerStepService.class.getName(), stopped.getComponent().getClassName());
        // After stop, a further reading must not reach the web layer: the last evaluated script is
        // still the stop reply.
        sendSteps(1030);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"callbackId\":\"" + stopId + "\""));
        service.destroy();
    }

    /** 按给定的 SharedPreferences 起一个服务，依次送入硬件累计值，返回最后算出的今日步数 */
    private long todayStepsAfter(String baseDate, long base, long lastHardware, long... hardwareSteps) {
        // Seeds the base date, the base for that date and the last hardware reading; commit writes
        // them synchronously so the service sees them when it is created.
        activity.getSharedPreferences("runner_step_prefs", Context.MODE_PRIVATE).edit()
                .putString("step_base_date", baseDate)
                .putLong("step_base_" + baseDate, base)
                .putLong("step_last_hardware", lastHardware)
                .commit();
        ServiceController<RunnerStepService> service = Robolectric.buildService(RunnerStepService.class).create();
        for (long steps : hardwareSteps) sendSteps(steps);
        service.destroy();
        // Reads the count the service computed from the final reading.
        return RunnerStepService.getLastTodaySteps();
    }

    @Test
    public void keepsTodaysBaseAndTakesANewOneOnANewDayOrAfterReboot() throws Exception {
        // Traces: 800 - 500 = 300; a new day takes 700 as base, so 800 - 700 = 100; 100 below 5000
        // becomes the base, so 130 - 100 = 30; today 700 - 500 = 200 is kept, then 0 to 30 adds 30
        // for 230.
        addStepCounter();
        // 今天已有基准：沿用
        assertEquals(300, todayStepsAfter(TODAY, 500, 700, 800));
        // 新的一天：上一次的硬件值成为基准
        assertEquals(100, todayStepsAfter("20000101", 500, 700, 800));
        // 重启后硬件值变小：以当前值为基准
        assertEquals(30, todayStepsAfter("20000101", 500, 5000, 100, 130));
        // 当天重启：硬件值从0重新累计，今天已走的200步保留
        assertEquals(230, todayStepsAfter(TODAY, 500, 700, 0, 30));
    }

    @Test
    public void rejectsStartWithoutSensorOrActivityRecognition() throws Exception {
        // No sensor has been added yet, so start is rejected before any permission is asked.
        assertFalse(call("RunnerStep", "isSupported", "{}").getJSONObject("data").getBoolean("supported"));
        assertEquals("设备不支持计步传感器", error(call("RunnerStep", "start", "{}")));

        addStepCounter();
        assertTrue(call("RunnerStep", "isSupported", "{}").getJSONObject("data").getBoolean("supported"));
        // With the sensor present but ACTIVITY_RECOGNITION not granted, start must request it, and
        // a refusal rejects.
        String callbackId = post("RunnerStep", "start", "{}");
        answerPermission(Manifest.permission.ACTIVITY_RECOGNITION, false);
        assertEquals("需要活动识别权限才能计步", error(reply(callbackId)));
    }

    @Test
    public void notificationPermissionResolvesWhetherGrantedOrNot() throws Exception {
        // Resolves with success even when the user refuses.
        String callbackId = post("RunnerStep", "requestNotificationPermission", "{}");
        answerPermission(Manifest.permission.POST_NOTIFICATIONS, false);
        assertTrue(reply(callbackId).getBoolean("success"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Already granted, it resolves at once with no request to answer.
        assertTrue(call("RunnerStep", "requestNotificationPermission", "{}").getBoolean("success"));
    }

    @Test
    public void opensBatteryOptimisationSettings() throws Exception {
        // The test checks that the plugin starts the battery-optimisation settings screen with
        // NEW_TASK set.
        assertTrue(call("RunnerStep", "openBatterySettings", "{}").getBoolean("success"));
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, intent.getAction());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
