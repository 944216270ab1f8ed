// Stand-in for the Flutter embedding's BinaryMessenger (not served here): it keeps the handler
// set for each channel name and delivers a call to it, as the Dart side would. A channel with no
// handler answers notImplemented.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.HashMap;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /**
     * Hands the call object straight to the handler, while Flutter messengers pass encoded bytes.
     */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
