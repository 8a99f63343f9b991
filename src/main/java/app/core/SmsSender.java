/*
 * Sends one text SMS per call through a messaging connection opened for the destination, and keeps
 * the outcome in a static flag that isSent reports until the next send.
 */
package app.core;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender {

	private static MessageConnection conn = null;
	private static boolean smsOK = false;
	
	public static boolean send(String destination, String text) throws IOException {
		
		// Cleared first, so a skipped or failed send leaves isSent false.
		smsOK = false;
		
		// An empty destination sends nothing and returns false.
		if (destination.length() > 0) {
			try {				
				// close a connection left open
				if (conn != null) {
					conn.close();
					conn = null;
				}
				
				// send sms
				conn = (MessageConnection) Connector.open("sms://" + destination);		
				TextMessage txtMessage = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
				txtMessage.setPayloadText(text);
				conn.send(txtMessage);
				conn.close();
				conn = null;
				
				smsOK = true;
			} 
			catch (IllegalArgumentException e) {
				throw e;
			} 
			catch (Exception e) {
				// Rethrown exceptions leave smsOK false.
				throw e;
			}
		}
		return smsOK;
	}
	
	public static boolean isSent() {
		return smsOK;
	}
	
}
