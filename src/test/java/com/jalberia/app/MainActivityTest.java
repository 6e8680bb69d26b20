/*
 * Checks end to end that the real activity builds its bridge and that an SMS send from the web
 * layer reaches RunnerSms and resolves with success and count data.
 */
package com.jalberia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.json.JSONObject;
import org.junit.Test;

/** 启动：MainActivity 经真实的 BridgeActivity 建起 Bridge，Web 层的短信消息走通 */
public class MainActivityTest extends BridgeTestCase {

    @Test
    public void startsAndSendsSmsThroughTheBridge() throws Exception {
        // Granting up front means no permission request is raised, so call can wait for the reply
        // directly.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        JSONObject reply = call("RunnerSms", "send", "{\"phones\":[\"13800000001\",\"13800000002\"],\"text\":\"今晚七点集合跑步\"}");
        assertTrue(reply.getBoolean("success"));
        assertEquals(2, reply.getJSONObject("data").getInt("successCount"));
        assertEquals(2, reply.getJSONObject("data").getInt("total"));
    }
}
