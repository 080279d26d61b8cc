// Stand-in for the Firebase messaging topic API (push service not rebuilt): calls do nothing.
package com.google.firebase.messaging;

public class FirebaseMessaging {

	private static final FirebaseMessaging instance = new FirebaseMessaging();

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	/**
	 * This does nothing and returns void; Firebase subscribes and returns a Task.
	 */
	public void subscribeToTopic(String topic) {
	}

	public void unsubscribeFromTopic(String topic) {
	}
}
