/*
 * Speaks text from JS through the system TextToSpeech engine, which is created lazily on the first
 * speak or isAvailable call. The engine's init callback sets ttsReady, trying Chinese first and
 * then the device default language, and wakes threads waiting on the plugin's monitor. speak and
 * isAvailable wait up to 3 seconds, in 100 ms slices, for that flag. handleOnDestroy stops and
 * shuts down the engine and clears the flag, so a later call builds a new one.
 */
package com.jalberia.app;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

/**
 * 跑步行期 - 原生 TTS 插件
 *
 * 功能：
 *   - speak({text})  播报中文语音
 *   - stop()         停止当前播报
 *   - isAvailable()  检测 TTS 是否可用
 *
 * 设计原则：
 *   - 使用 Android 系统自带的 TTS 引擎（优先中文，失败则回退系统默认语言）
 *   - TextToSpeech 实例只创建一次
 *
 * 技术细节：
 *   - 必须等 TTS 引擎初始化完成后（OnInitListener status==SUCCESS）才能 speak
 *   - 使用「惰性初始化 + 等待就绪」
 */
@CapacitorPlugin(name = "RunnerTts")
public class RunnerTtsPlugin extends Plugin {

    private TextToSpeech tts = null;
    /**
     * Volatile because it is written in the engine's init callback and polled by plugin-call
     * threads.
     */
    private volatile boolean ttsReady = false;

    // 惰性创建 TextToSpeech 实例
    private synchronized void ensureTts(Context ctx) {
        // The method is synchronized, so concurrent first calls create only one engine.
        if (tts != null) return;
        tts = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                try {
                    if (status == TextToSpeech.SUCCESS) {
                        int result = tts.setLanguage(Locale.CHINESE);
                        // Only missing data or an unsupported language make a locale unusable; any
                        // other result code counts as ready.
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            int fallback = tts.setLanguage(Locale.getDefault());
                            ttsReady = (fallback != TextToSpeech.LANG_MISSING_DATA && fallback != TextToSpeech.LANG_NOT_SUPPORTED);
                        } else {
                            ttsReady = true;
                        }
                    } else {
                        ttsReady = false;
                    }
                } catch (Exception e) {
                    ttsReady = false;
                }
                // Wakes the waiting loops early instead of letting them sit out the rest of a 100
                // ms slice.
                synchronized (RunnerTtsPlugin.this) {
                    RunnerTtsPlugin.this.notifyAll();
                }
            }
        });
    }

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text");
        if (text == null || text.trim().isEmpty()) {
            call.resolve(); // 空文本不做播报
            return;
        }
        try {
            ensureTts(getContext());
            // 等待 TTS 就绪（最多 3 秒）
            if (!ttsReady) {
                // Timed waits let the loop recheck the flag every 100 ms even without a notifyAll.
                // If init failed, the flag stays false and the full 3000 ms passes before the call
                // is rejected.
                long deadline = System.currentTimeMillis() + 3000;
                while (!ttsReady && System.currentTimeMillis() < deadline) {
                    synchronized (this) {
                        try {
                            this.wait(100);
                        } catch (InterruptedException ignored) {}
                    }
                }
            }
            if (!ttsReady) {
                call.reject("TTS 初始化失败或系统无中文语音引擎");
                return;
            }
            // The rate is set on every speak, slightly below the normal 1.0.
            tts.setSpeechRate(0.95f);
            // QUEUE_FLUSH：打断当前正在播的内容
            String utteranceId = "rp_tts_" + System.currentTimeMillis();
            Bundle params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            // QUEUE_FLUSH drops anything playing or queued; SUCCESS only means the text was
            // queued, so the call resolves before speech ends.
            int result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, utteranceId);
            if (result == TextToSpeech.SUCCESS) {
                call.resolve();
            } else {
                call.reject("TTS 播报失败");
            }
        } catch (Exception e) {
            call.reject("TTS 播报异常: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            if (tts != null) {
                tts.stop();
            }
        } catch (Exception e) {}
        // Resolves even when no engine exists yet or stop throws.
        call.resolve();
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        try {
            ensureTts(getContext());
            if (!ttsReady) {
                long deadline = System.currentTimeMillis() + 3000;
                while (!ttsReady && System.currentTimeMillis() < deadline) {
                    synchronized (this) {
                        try {
                            this.wait(100);
                        } catch (InterruptedException ignored) {}
                    }
                }
            }
            JSObject ret = new JSObject();
            // Resolves with false rather than rejecting when the engine is not ready after the
            // wait.
            ret.put("available", ttsReady);
            call.resolve(ret);
        } catch (Exception e) {
            JSObject ret = new JSObject();
            ret.put("available", false);
            call.resolve(ret);
        }
    }

    // 插件销毁时释放 TTS 资源
    @Override
    protected void handleOnDestroy() {
        if (tts != null) {
            try { tts.stop(); } catch (Exception e) {}
            try { tts.shutdown(); } catch (Exception e) {}
            // Clearing the field lets ensureTts build a fresh engine if the plugin is used again.
            tts = null;
            ttsReady = false;
        }
        super.handleOnDestroy();
    }
}
