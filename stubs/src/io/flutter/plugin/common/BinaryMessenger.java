// Stand-in for the Flutter engine's messenger (outside code, not served here). It keeps each
// channel's handler by name. Its public methods are the Dart side, played by the start and the
// tests: call a method on a channel, hear what a message channel sends, listen to or cancel an
// event stream. Values pass as they are; no byte codec is needed.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final Map<String, Consumer<Object>> dartListeners = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    <T> void send(String channel, T message, BasicMessageChannel.Reply<T> reply) {
        Consumer<Object> listener = dartListeners.get(channel);
        if (listener != null) {
            listener.accept(message);
        }
        if (reply != null) {
            reply.reply(null);
        }
    }

    /** The Dart side calls method on channel; a channel without a handler answers not implemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** The Dart side's handler of what the app sends on a message channel. */
    public void setMessageListener(String channel, Consumer<Object> listener) {
        dartListeners.put(channel, listener);
    }

    /** The Dart side listens to an event channel; events reach the sink it gives. */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        streamHandlers.get(channel).onListen(arguments, sink);
    }

    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }
}
