/*
 * Drives RunnerSms through the bridge and checks, through the shadow SmsManager's record of what
 * was sent, the send counts and recipients. It covers blank numbers, multipart text, rejected
 * input and both answers to the SEND_SMS permission request.
 */
package com.jalberia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.telephony.SmsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

public class RunnerSmsPluginTest extends BridgeTestCase {

    /**
     * The shadow records the parameters of the last single and multipart sends, which the
     * assertions below read.
     */
    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void skipsBlankPhonesAndSendsLongTextInParts() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // The blank middle entry still counts toward total, 3, but is not sent, so successCount is
        // 2.
        JSONObject reply = call("RunnerSms", "send", "{\"phones\":[\"13800000011\",\"  \",\"13800000012\"],\"text\":\"周六早上八点\"}");
        assertEquals(2, reply.getJSONObject("data").getInt("successCount"));
        assertEquals(3, reply.getJSONObject("data").getInt("total"));
        // The last single send went to the second valid number, so numbers are sent in list order.
        assertEquals("13800000012", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("周六早上八点", sms().getLastSentTextMessageParams().getText());

        // 200 characters is over the 160 single-message limit; at 153 per part it splits into 153
        // and 47, which gives the two parts checked below.
        String longText = "x".repeat(200);
        reply = call("RunnerSms", "send", "{\"phones\":[\"13800000013\"],\"text\":\"" + longText + "\"}");
        assertEquals(1, reply.getJSONObject("data").getInt("successCount"));
        assertEquals("13800000013", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(2, sms().getLastSentMultipartTextMessageParams().getParts().size());
    }

    @Test
    public void rejectsEmptyTextOrPhones() throws Exception {
        // Empty text and an empty phone list both fail with the same rejection message.
        JSONObject noText = call("RunnerSms", "send", "{\"phones\":[\"13800000021\"],\"text\":\"\"}");
        JSONObject noPhones = call("RunnerSms", "send", "{\"phones\":[],\"text\":\"集合\"}");
        for (JSONObject reply : new JSONObject[] { noText, noPhones }) {
            assertEquals("参数无效：phones/text 不能为空", error(reply));
        }
    }

    @Test
    public void asksForSmsPermissionAndSendsWhenGranted() throws Exception {
        // No grant beforehand, so the plugin has to request SEND_SMS before it can reply.
        String callbackId = post("RunnerSms", "send", "{\"phones\":[\"13800000031\"],\"text\":\"集合\"}");
        answerPermission(Manifest.permission.SEND_SMS, true);
        JSONObject reply = reply(callbackId);
        assertTrue(reply.getBoolean("success"));
        assertEquals(1, reply.getJSONObject("data").getInt("successCount"));
        assertEquals("13800000031", sms().getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void rejectsWhenSmsPermissionIsRefused() throws Exception {
        // Refusing the request turns the pending send into a rejection.
        String callbackId = post("RunnerSms", "send", "{\"phones\":[\"13800000041\"],\"text\":\"集合\"}");
        answerPermission(Manifest.permission.SEND_SMS, false);
        assertEquals("发送短信权限被拒绝", error(reply(callbackId)));
    }
}
