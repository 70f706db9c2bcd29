// Stand-in for Flutter's MessageCodec (outside code, not served here): values pass as they are.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
