/*
 * Base for the Robolectric tests that drive plugins the way the web layer does. Before each test,
 * startApp builds MainActivity through creation and keeps its bridge WebView. post writes a
 * message as JSON to the bridge's message handler. reply then polls the WebView's last evaluated
 * script for that callbackId and parses the argument. await spins the main looper while polling,
 * because plugin work and its replies hop between the plugin thread and the main thread.
 * answerPermission plays the system's part when a plugin asks for a permission, and needs a
 * request to have been made first.
 */
package com.jalberia.app;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * 像 Web 层那样调用插件：消息交给 MainActivity 的 androidBridge(MessageHandler.postMessage)，
 * 回复从 WebView 上的 window.Capacitor.fromNative(...) 读回。
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestCase {

    /**
     * Kept so subclasses can drive later lifecycle steps such as pause, stop and destroy.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    /**
     * Counter behind unique callback ids; JUnit makes a fresh instance per test, so ids restart at
     * 1 in each test.
     */
    private int lastCallbackId = 0;

    @Before
    public void startApp() {
        // Robolectric 没有 WebView provider：给 Bridge 一个够新的 WebView 版本
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist before they are read on the next lines.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    /** 发一条消息，返回它的 callbackId */
    protected String post(String pluginId, String methodName, String options) {
        // Pre-increment makes the first id "1", and each later post gets the next number.
        String callbackId = String.valueOf(++lastCallbackId);
        // Fetches the object the bridge registered on the WebView under the name "androidBridge",
        // which is the entry point the web layer posts to.
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // pluginId and methodName are spliced in unescaped and options is inserted raw, so callers
        // must pass valid JSON object text.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        return callbackId;
    }

    /** 等到该 callbackId 的回复出现在 WebView 上，返回 fromNative 的参数 */
    protected JSONObject reply(String callbackId) throws Exception {
        String js = await(() -> {
            String last = shadowOf(webView).getLastEvaluatedJavascript();
            // Only the most recent script is checked, so the wanted reply must still be the last
            // evaluated one when a probe runs.
            return last != null && last.contains("\"callbackId\":\"" + callbackId + "\"") ? last : null;
        });
        // Keeps the text between the first '(' and the last ')', e.g. fromNative({...}) yields the
        // {...} object.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    protected JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return reply(post(pluginId, methodName, options));
    }

    /** 回复应是拒绝：返回拒绝的消息 */
    protected String error(JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    /** 等插件发出权限请求，再以系统的身份答复 */
    protected void answerPermission(String permission, boolean granted) throws Exception {
        // Blocks until a permission request has been recorded, so calling this before the plugin
        // asks waits rather than failing.
        ShadowActivity.PermissionsRequest request = await(() -> shadowOf(activity).getLastRequestedPermission());
        if (granted) {
            // The grant is applied before the result is delivered, so permission checks made from
            // the result callback already see it.
            shadowOf(activity.getApplication()).grantPermissions(permission);
        }
        // Reuses the recorded request code so the result reaches the plugin's pending request; one
        // grant result is sent for the single permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
    }

    /** 插件方法跑在 CapacitorPlugins 线程上：一边推进主线程，一边等结果出现 */
    protected <T> T await(Callable<T> probe) throws Exception {
        // Five-second limit for the whole wait.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            // Runs tasks queued on the main thread, such as replies posted back from the plugin
            // thread.
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.call();
            if (value != null) return value;
            // The deadline is checked after probing, so one last probe always runs before the
            // timeout.
            if (System.currentTimeMillis() > deadline) throw new AssertionError("等待超时");
            // Short pause so the plugin thread can make progress between polls.
            Thread.sleep(10);
        }
    }
}
