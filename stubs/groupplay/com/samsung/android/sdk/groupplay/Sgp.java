// Stand-in for the Group Play SDK on machines without it; not the real SDK and not packed into the plug-in's jar.
package com.samsung.android.sdk.groupplay;

import android.content.Context;
import android.os.Build;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Sgp {
	/**
	 * Group Play runs only on the maker's own phones.
	 */
	public void initialize(Context context) throws SsdkUnsupportedException {
		if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
			throw new SsdkUnsupportedException("Group Play is not supported on " + Build.MANUFACTURER);
		}
	}

	/**
	 * The name is fixed here, whereas the real SDK reports its own version name.
	 */
	public String getVersionName() {
		return "1.0.0-stand-in";
	}

	public int getVersionCode() {
		return 1;
	}
}
