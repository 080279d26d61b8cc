/*
 * Receiver for chat message text that reports which channel it listens on.
 */
package com.zennoria.soccer.util;

public interface ChatMessagesListener {

	void onChatMessageReceived(String message);


	String getChannel();


}
