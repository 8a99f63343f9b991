/*
 * Stand-in for the JSR-120 WMA API, which MicroEmulator lacks: only what the SMS senders call.
 */
package javax.wireless.messaging;

public interface Message {
    String getAddress();

    void setAddress(String address);
}
