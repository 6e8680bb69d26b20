/*
 * Controls the step-counting foreground service from JS. It checks for a hardware step counter,
 * handles the activity-recognition and notification permissions, starts and stops
 * RunnerStepService, and reads its latest count. start registers a static listener on the service
 * before launching it, so each sensor update is pushed to JS as a "stepUpdate" event; stop clears
 * that listener before stopping the service. getTodaySteps reads the service's static fields,
 * which hold 0 and "" until the first sensor event in this process.
 */
package com.jalberia.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * 跑步行期 - 原生计步插件(控制计步前台服务)
 *
 * 功能：
 *   - isSupported() 检测设备是否支持计步传感器
 *   - start()      启动前台服务，开始监听
 *   - stop()       停止前台服务，释放传感器
 *   - openBatterySettings() 跳转系统电池优化设置页
 */
@CapacitorPlugin(
    name = "RunnerStep",
    permissions = {
        @Permission(alias = "activityRecognition", strings = { Manifest.permission.ACTIVITY_RECOGNITION }),
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class RunnerStepPlugin extends Plugin {

    // 检测设备是否有计步传感器
    private boolean hasStepCounter() {
        try {
            SensorManager mgr = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            // A null SensorManager, no TYPE_STEP_COUNTER sensor, or an exception all count as
            // unsupported.
            return mgr != null && mgr.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
        } catch (Exception e) {
            return false;
        }
    }

    @PluginMethod
    public void start(PluginCall call) {
        if (!hasStepCounter()) {
            call.reject("设备不支持计步传感器");
            return;
        }
        // ACTIVITY_RECOGNITION is a runtime permission only from Android 10 (Q); earlier versions
        // start without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (getPermissionState("activityRecognition") == PermissionState.GRANTED) {
                doStart(call);
            } else {
                requestPermissionForAlias("activityRecognition", call, "activityRecognitionCallback");
            }
        } else {
            doStart(call);
        }
    }

    @PermissionCallback
    private void activityRecognitionCallback(PluginCall call) {
        if (getPermissionState("activityRecognition") == PermissionState.GRANTED) {
            doStart(call);
        } else {
            call.reject("需要活动识别权限才能计步");
        }
    }

    private void doStart(PluginCall call) {
        try {
            Context ctx = getContext();
            // 先通过 Service 的静态接口注册监听
            RunnerStepService.setStepUpdateListener(new RunnerStepService.OnStepUpdateListener() {
                @Override
                public void onStepUpdate(long todaySteps) {
                    try {
                        JSObject data = new JSObject();
                        data.put("steps", todaySteps);
                        // This runs on the service's sensor callback; any exception is swallowed
                        // so a failed push never breaks step counting.
                        notifyListeners("stepUpdate", data);
                    } catch (Exception e) {}
                }
            });
            // 启动前台 Service
            Intent intent = new Intent(ctx, RunnerStepService.class);
            // From Android 8 (O) the service must be started with startForegroundService, and the
            // service then calls startForeground in its onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
            // Resolves as soon as the start intent is sent, without waiting for the service or for
            // a first step value.
            call.resolve();
        } catch (Exception e) {
            call.reject("启动计步服务失败: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            // 先取消监听
            RunnerStepService.setStepUpdateListener(null);
            Context ctx = getContext();
            Intent intent = new Intent(ctx, RunnerStepService.class);
            ctx.stopService(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("停止计步服务失败: " + e.getMessage());
        }
    }

    // 读取今日步数+日期(从 Service 内存变量直接读)
    @PluginMethod
    public void getTodaySteps(PluginCall call) {
        try {
            JSObject ret = new JSObject();
            // These are the last values computed in this process; they are not read from
            // SharedPreferences.
            ret.put("steps", RunnerStepService.getLastTodaySteps());
            ret.put("date", RunnerStepService.getLastDate());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("读取步数失败: " + e.getMessage());
        }
    }

    @PluginMethod
    public void isSupported(PluginCall call) {
        try {
            JSObject ret = new JSObject();
            ret.put("supported", hasStepCounter());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("检测传感器失败: " + e.getMessage());
        }
    }

    @PluginMethod
    public void requestNotificationPermission(PluginCall call) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); below that
        // the call resolves at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            call.resolve();
            return;
        }
        if (getPermissionState("notifications") == PermissionState.GRANTED) {
            call.resolve();
        } else {
            requestPermissionForAlias("notifications", call, "notificationPermCallback");
        }
    }

    @PermissionCallback
    private void notificationPermCallback(PluginCall call) {
        // 不管授予与否都 resolve
        call.resolve();
    }

    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        try {
            Context ctx = getContext();
            // Opens the system list of battery-optimization settings; FLAG_ACTIVITY_NEW_TASK lets
            // the start work even when the plugin context is not an Activity.
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("跳转电池优化设置失败: " + e.getMessage());
        }
    }
}
