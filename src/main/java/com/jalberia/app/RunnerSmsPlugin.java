/*
 * Sends one SMS to every non-blank number in a list from JS through Android's SmsManager, and
 * reports how many sends were handed off without throwing. send first checks its arguments. If
 * SEND_SMS is already granted it sends right away; otherwise it asks for the "sms" permission
 * alias and carries on in the permission callback. Both paths end in doSend, which resolves or
 * rejects the call.
 */
package com.jalberia.app;

import android.Manifest;
import android.telephony.SmsManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 跑步行期 - 原生群发短信插件
 *
 * JS 使用方式:
 *   const { RunnerSms } = registerPlugin('RunnerSms');
 *   await RunnerSms.send({ phones: [...], text: '内容' });
 *
 * 说明:
 *   - Android 原生 SmsManager 逐个发送
 *   - 需要用户授予 SEND_SMS 权限
 *   - 返回成功发送的条数(不代表对方收到)
 */
@CapacitorPlugin(
    name = "RunnerSms",
    permissions = {
        @Permission(alias = "sms", strings = { Manifest.permission.SEND_SMS })
    }
)
public class RunnerSmsPlugin extends Plugin {

    @PluginMethod
    public void send(PluginCall call) {
        String text = call.getString("text");
        JSONArray phones = call.getArray("phones");
        // This check runs before any permission prompt, so a call with an empty text or phone list
        // is rejected without asking the user for anything.
        if (text == null || text.isEmpty() || phones == null || phones.length() == 0) {
            call.reject("参数无效：phones/text 不能为空");
            return;
        }
        if (getPermissionState("sms") != PermissionState.GRANTED) {
            // 未授权:先请求
            requestPermissionForAlias("sms", call, "smsPermCallback");
            return;
        }
        doSend(call, phones, text);
    }

    @PermissionCallback
    private void smsPermCallback(PluginCall call) {
        if (getPermissionState("sms") != PermissionState.GRANTED) {
            call.reject("发送短信权限被拒绝");
            return;
        }
        // The arguments are read again from the call because the permission request resumes with
        // the same PluginCall, not with send's local variables.
        doSend(call, call.getArray("phones"), call.getString("text"));
    }

    private void doSend(PluginCall call, JSONArray phones, String text) {
        try {
            SmsManager smsManager = SmsManager.getDefault();
            int successCount = 0;
            for (int i = 0; i < phones.length(); i++) {
                // Missing entries become "" and are skipped but still count in total, e.g.
                // ["13800000000", " ", "13900000000"] gives total 3 and successCount at most 2.
                String phone = phones.optString(i, "").trim();
                if (phone.isEmpty()) continue;
                try {
                    // divideMessage splits text into parts that fit one message each; more than
                    // one part needs the multipart send.
                    ArrayList<String> parts = smsManager.divideMessage(text);
                    if (parts.size() > 1) {
                        smsManager.sendMultipartTextMessage(phone, null, parts, null, null);
                    } else {
                        smsManager.sendTextMessage(phone, null, text, null, null);
                    }
                    // A send counts as a success once the call returns without throwing; no sent
                    // or delivery PendingIntents are passed, so actual delivery is never known.
                    successCount++;
                } catch (Exception e) {
                    // 单条失败不中断,继续发下一条
                }
            }
            JSObject ret = new JSObject();
            ret.put("successCount", successCount);
            ret.put("total", phones.length());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("发送短信失败: " + e.getMessage());
        }
    }
}
