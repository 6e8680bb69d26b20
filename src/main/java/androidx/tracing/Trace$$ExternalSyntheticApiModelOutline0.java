/*
 * Static helpers that each wrap one Android framework call: building a touch delegate info from a
 * map, building a web message with ports, or setting an editor's accepted content MIME types; the
 * no-argument overload does nothing.
 */
package androidx.tracing;

import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import java.util.Map;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static void m() {
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static WebMessage m(String s, WebMessagePort[] ports) {
        return new WebMessage(s, ports);
    }

    public static void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        // Replaces the array reference outright instead of merging, so any types set earlier are
        // dropped.
        editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
