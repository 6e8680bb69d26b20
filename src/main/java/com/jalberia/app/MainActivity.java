/*
 * Hosts the Capacitor WebView with three local plugins registered, so the bridge built during the
 * parent's onCreate can route web-layer calls to them.
 */
package com.jalberia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * 跑步行期 - 主界面(Capacitor WebView)
 *
 * 在 super.onCreate 之前注册本地插件：RunnerStep、RunnerSms、RunnerTts
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(RunnerStepPlugin.class);
        registerPlugin(RunnerSmsPlugin.class);
        registerPlugin(RunnerTtsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
