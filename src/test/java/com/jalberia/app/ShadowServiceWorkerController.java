/*
 * Replaces ServiceWorkerController.getInstance in tests so each call returns a fresh anonymous
 * controller, letting the bridge finish setup.
 */
package com.jalberia.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * 测试替身：Robolectric 没有 WebView provider，ServiceWorkerController.getInstance() 会抛异常。
 * 这里交出一个什么也不做的实例，让 Capacitor 的 Bridge 能建起来。
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Callers get null instead of a settings object.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
