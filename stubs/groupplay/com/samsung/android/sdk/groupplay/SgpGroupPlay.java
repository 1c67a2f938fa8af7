// Stand-in for the Group Play SDK on machines without it; not the real SDK and not packed into the plug-in's jar.
// It keeps one phone's own group: no other phone ever joins.
package com.samsung.android.sdk.groupplay;

public class SgpGroupPlay {
	public interface SgpConnectionStatusListener {
		void onConnected(SgpGroupPlay groupPlay);

		void onDisconnected();
	}

	private static final int STATUS_NOT_CONNECTED = 1;
	private static final int STATUS_HOST = 2;

	private final SgpConnectionStatusListener listener;
	private boolean session;

	public SgpGroupPlay(SgpConnectionStatusListener listener) {
		this.listener = listener;
	}

	public void start() {
		// The listener is called back at once on this thread, whereas the real SDK first connects
		// to the Group Play service.
		listener.onConnected(this);
	}

	/**
	 * Opens a group with this phone as its host.
	 */
	public boolean runGroupPlay() {
		session = true;
		return true;
	}

	public boolean hasSession() {
		return session;
	}

	public int getGroupPlayStatus() {
		return session ? STATUS_HOST : STATUS_NOT_CONNECTED;
	}

	/**
	 * With no other phone in the group, there is no one to tell.
	 */
	public void setParticipantInfo(boolean participant) {
	}
}
