// Stand-in for the phone maker's SDK on machines without it; not the real SDK and not packed into the plug-in's jar.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
	public SsdkUnsupportedException(String message) {
		super(message);
	}
}
