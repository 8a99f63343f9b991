/*
 * Sends text as SMS over the Wireless Messaging API and records success in static flags. Text
 * longer than 197 characters, or 454 with longMessages, is split into parts prefixed "i/n>".
 * sendSms does the sending and sets sent. sendSmsToAll clears reuseConnection so that one
 * connection serves every number, and copies each sent into results. sendSimpleSms works apart
 * from this shared state on a local connection.
 */
package app.core;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class MultipartSmsSender {
	/**
	 * Shared by sendSms and sendSmsToAll. While reuseConnection is true it is opened and closed
	 * inside each sendSms call; otherwise it stays open between calls.
	 */
	private static MessageConnection connection = null;
	private static boolean reuseConnection=true;
	static boolean sent;
	static boolean[] results=null;
	static void sendSms(String text, String phoneNumber, boolean longMessages){
		if (reuseConnection)
			connection = null;
		try {
			String address = "sms://" + phoneNumber;
			if (connection == null)
				connection = (MessageConnection) Connector.open(address);
			TextMessage msg = ((TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE));
			msg.setAddress(address);
			Thread.sleep(200L);
			int textLength = text.length();
			int maxLength = longMessages ? 454 : 197;
			if ((maxLength > 0) && (textLength > maxLength)) {
				int previousLength = 0;
				int numOfParts = 0;
				// length including the "i/n>" part headers
				int totalLength = textLength;
				// Iterates until the total stops changing, because adding the headers can push the
				// text into another part. Example: 400 chars with limit 197 gives 3 parts and a
				// total of 412, which again gives 3 parts, so the loop stops.
				while (totalLength != previousLength) {
					previousLength = totalLength;
					numOfParts = totalLength / maxLength + (totalLength % maxLength > 0 ? 1 : 0);
					// Up to 9 parts, each header is 4 chars. Beyond that, parts 1 to 9 carry 5 and
					// the rest 6, which sums to 6 per part minus 9.
					totalLength = textLength + (numOfParts <= 1 ? 0 : numOfParts <= 9 ? numOfParts * 4 : numOfParts * 6 - 9);
				}
				byte headerLength = (byte) (numOfParts <= 9 ? 3 : 4);
				int start = 0;
				int end = 0;
				for (int i = 1; i <= numOfParts; i++) {
					// Each part carries maxLength minus its header: headerLength counts "/", the
					// count digits and ">", plus the index digits. In the 400-char example each
					// part holds 193 chars, ending at 193, 386 and then 400.
					if ((end = start + maxLength - (headerLength + (i <= 9 ? 1 : 2))) > textLength) {
						end = textLength;
					}
					String part = String.valueOf(i) + "/" + String.valueOf(numOfParts)
							+ ">" + text.substring(start, end);
					msg.setPayloadText(part);
					connection.send(msg);
					start = end;
				}
			} else {
				msg.setPayloadText(text);
				connection.send(msg);
			}
			if ((reuseConnection) && (connection != null)) {
				connection.close();
				connection = null;
			}
			sent=true;
		} catch (Exception res) {
			sent=false;
		} finally {
			if ((reuseConnection) && (connection != null)) {
				try {
					connection.close();
				} catch (Exception ex) {
                }
				connection = null;
			}
		}
                // An array is created only when none exists, so results filled by sendSmsToAll are
                // left unchanged here.
                if(results==null){
                  results=new boolean[1];
                  results[0]=sent;
                }
	}
	static void sendSmsToAll(String text, String[] numbers,boolean longMessages){
		results=null;
		results=new boolean[numbers.length];
		// With reuseConnection false, sendSms neither clears nor closes connection. The connection
		// opened for the first number is reused, and each message's own address picks its
		// recipient.
		reuseConnection=false;
		try{
			int numOfSubscribers = numbers.length;
			for (int i=0;i<numOfSubscribers;i++){
				sendSms(text, numbers[i], longMessages);
				results[i]=sent;
			}
			connection.close();
			connection=null;
		}catch(Exception ex){
		}
		reuseConnection=true;
		// Closes again in case the loop threw before the close above; any error here is ignored.
		try{
			connection.close();
		}catch(Exception ex){
		}
		connection=null;
	}
        
        
	/**
	 * Sends one unsplit message on a connection it opens and closes itself, leaves sent and
	 * results untouched, and swallows any error.
	 */
	static void sendSimpleSms(String text, String phoneNumber) {
		MessageConnection connection = null;
		try {
			String address = "sms://" + phoneNumber;
			connection = (MessageConnection) Connector.open(address);
			TextMessage msg = ((TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE));
			msg.setPayloadText(text);
			connection.send(msg);
		} catch (Exception e) {
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {}
				connection=null;
			}
		}

	}
}
