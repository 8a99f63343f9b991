/*
 * Stand-in for the JSR-120 WMA API, which MicroEmulator lacks: only what the SMS senders call.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String text);
}
