package com.jalberia.app;

import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * 测试替身：Robolectric 里没有 ISms 服务，真正的 SmsManager.divideMessage 会抛 "Sms is not supported"。
 * 这里按 GSM 7-bit 的规则切分：单条 160 字符，多条时每段 153 字符。其余仍由 ShadowSmsManager 记录。
 */
@Implements(SmsManager.class)
public class ShadowGsmSmsManager extends ShadowSmsManager {

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        // Text of exactly 160 characters stays one part; 200 characters gives 153 + 47.
        int size = text.length() <= 160 ? 160 : 153;
        ArrayList<String> parts = new ArrayList<>();
        // Empty text gives an empty list.
        for (int i = 0; i < text.length(); i += size) {
            parts.add(text.substring(i, Math.min(text.length(), i + size)));
        }
        return parts;
    }
}
