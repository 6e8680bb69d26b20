/*
 * Tests RunnerTts, which creates a TextToSpeech engine on first use and speaks once the engine
 * reports initialisation. The tests post speak first and then play the engine's part: they
 * register available languages and fire the init callback on the instance the plugin holds. They
 * check Chinese is chosen, that the default locale is the fallback, and that speak rejects when
 * neither is available. Stopping and shutting down with the activity are checked, and blank text
 * is shown to need no engine.
 */
package com.jalberia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

public class RunnerTtsPluginTest extends BridgeTestCase {

    /** Robolectric 不会自己回调 OnInitListener：测试充当引擎，等插件建好 TextToSpeech 后报告初始化成功 */
    private TextToSpeech engineStarts(Locale... languages) throws Exception {
        // Languages added here are the only ones the shadow reports as available; calling with
        // none leaves every language unavailable.
        for (Locale language : languages) ShadowTextToSpeech.addLanguageAvailability(language);
        // 要等构造返回、插件已持有实例：真实引擎也是在那之后才回调
        Field field = RunnerTtsPlugin.class.getDeclaredField("tts");
        field.setAccessible(true);
        Object plugin = activity.getBridge().getPlugin("RunnerTts").getInstance();
        // await returns once the field is non-null, meaning the plugin has built and stored its
        // engine.
        TextToSpeech tts = await(() -> (TextToSpeech) field.get(plugin));
        // Reporting SUCCESS lets the plugin pick a language and carry out the pending speak.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void speaksChineseStopsAndShutsDownWithTheActivity() throws Exception {
        // The speak is pending until the engine reports init, so the reply is read only after
        // engineStarts.
        String callbackId = post("RunnerTts", "speak", "{\"text\":\"已跑 3 公里\"}");
        TextToSpeech tts = engineStarts(Locale.CHINESE);
        assertTrue(reply(callbackId).getBoolean("success"));
        assertEquals("已跑 3 公里", shadowOf(tts).getLastSpokenText());
        assertEquals(Locale.CHINESE, shadowOf(tts).getCurrentLanguage());

        assertTrue(call("RunnerTts", "isAvailable", "{}").getJSONObject("data").getBoolean("available"));
        assertTrue(call("RunnerTts", "stop", "{}").getBoolean("success"));
        assertTrue(shadowOf(tts).isStopped());
        // Destroying the activity shuts down the engine.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void fallsBackToTheDefaultLanguage() throws Exception {
        String callbackId = post("RunnerTts", "speak", "{\"text\":\"配速 6 分\"}");
        // Only the default locale is available, so the plugin falls back to it.
        TextToSpeech tts = engineStarts(Locale.getDefault());
        assertTrue(reply(callbackId).getBoolean("success"));
        assertEquals("配速 6 分", shadowOf(tts).getLastSpokenText());
        assertEquals(Locale.getDefault(), shadowOf(tts).getCurrentLanguage());
    }

    @Test
    public void rejectsWhenNoLanguageIsAvailable() throws Exception {
        String callbackId = post("RunnerTts", "speak", "{\"text\":\"配速 6 分\"}");
        // With no language available the speak is rejected, nothing is spoken and isAvailable
        // reports false.
        TextToSpeech tts = engineStarts();
        assertEquals("TTS 初始化失败或系统无中文语音引擎", error(reply(callbackId)));
        assertNull(shadowOf(tts).getLastSpokenText());
        assertFalse(call("RunnerTts", "isAvailable", "{}").getJSONObject("data").getBoolean("available"));
    }

    @Test
    public void emptyTextResolvesWithoutSpeaking() throws Exception {
        assertTrue(call("RunnerTts", "speak", "{\"text\":\"  \"}").getBoolean("success"));
        // Blank text resolves without any TextToSpeech instance being created.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }
}
