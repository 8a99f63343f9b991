/*
 * Stand-in for a phone's SMS service: MicroEmulator opens "sms://" through this class. Each sent
 * message is appended to the outbox file named by the system property "wma.outbox.file", one line
 * a message: the address, a tab, the text. Without that property sending fails. Nothing answers.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    /**
     * The type is ignored and this always gives a text message, while WMA rejects unknown types.
     */
    public Message newMessage(String type) {
        final String[] fields = { address, null };
        return new TextMessage() {
            public String getAddress() {
                return fields[0];
            }

            public void setAddress(String address) {
                fields[0] = address;
            }

            public String getPayloadText() {
                return fields[1];
            }

            public void setPayloadText(String text) {
                fields[1] = text;
            }
        };
    }

    public void send(Message message) throws IOException {
        String outbox = System.getProperty("wma.outbox.file");
        if (address == null) {
            throw new IOException("connection closed");
        }
        if (outbox == null) {
            throw new IOException("no SMS service");
        }
        Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8");
        try {
            out.write(message.getAddress() + "\t" + ((TextMessage) message).getPayloadText() + "\n");
        } finally {
            out.close();
        }
    }

    public void close() {
        address = null;
    }
}
