// Stand-in for the Facebook SDK's login session: one process-wide active session holding an access token.
package com.facebook;

public class Session {
	private static Session activeSession;
	private String accessToken;

	public Session(String accessToken) {
		this.accessToken = accessToken;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
	}
}
