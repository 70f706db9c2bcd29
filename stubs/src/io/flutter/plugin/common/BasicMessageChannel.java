// Stand-in for Flutter's BasicMessageChannel (outside code, not served here).
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;

    /**
     * Unlike Flutter, the codec is ignored; values pass unencoded.
     */
    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
    }

    public void send(T message, Reply<T> callback) {
        messenger.send(name, message, callback);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
