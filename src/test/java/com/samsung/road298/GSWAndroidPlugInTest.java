/*
 * Checks the plug-in's singleton under Robolectric, with shadows standing in for the phone. Group
 * Play answers depend on the manufacturer set through ShadowBuild, which the Sgp initialize check
 * reads. Vibration and the multicast lock are read back from the shadow Vibrator and WifiManager.
 * Multicast messages are sent and polled over a real socket on the test machine. Each test sets
 * its manufacturer before its first getInstance, so the plug-in is built under that maker.
 */
package com.samsung.road298;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Vibrator;

import com.samsung.android.sdk.groupplay.Sgp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowVibrator;

/**
 * The Robolectric runner supplies the Android classes and the shadows that shadowOf and
 * ShadowBuild reach.
 */
@RunWith(RobolectricTestRunner.class)
public class GSWAndroidPlugInTest {
	private Context context;

	/**
	 * Clearing the static makes each getInstance below build a new plug-in with this test's
	 * context and manufacturer, rather than return one built under an earlier test's maker.
	 */
	@Before
	public void setUp() {
		// Robolectric keeps statics between tests.
		GSWAndroidPlugIn.instance = null;
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void onASamsungPhoneGroupPlayIsSupportedWithTheSdkVersion() {
		ShadowBuild.setManufacturer("SAMSUNG");
		GSWAndroidPlugIn plugIn = GSWAndroidPlugIn.getInstance(context);
		// A second getInstance must return the very same object.
		assertSame(plugIn, GSWAndroidPlugIn.getInstance(context));
		assertTrue(plugIn.isGroupPlaySupported());
		Sgp sdk = new Sgp();
		// The expected values come from a fresh Sgp, so the test holds whatever name and code that
		// SDK reports.
		assertEquals(sdk.getVersionName(), plugIn.groupPlayVersionString());
		assertEquals(sdk.getVersionCode(), plugIn.groupPlayVersion());
	}

	@Test
	public void onAnotherPhoneGroupPlayIsNotSupported() {
		// "Google" fails the case-insensitive maker check in Sgp.initialize. The version string is
		// still expected, so the plug-in must report it on unsupported phones too.
		ShadowBuild.setManufacturer("Google");
		GSWAndroidPlugIn plugIn = GSWAndroidPlugIn.getInstance(context);
		assertFalse(plugIn.isGroupPlaySupported());
		assertEquals(new Sgp().getVersionName(), plugIn.groupPlayVersionString());
	}

	@Test
	public void vibrationReachesThePhonesVibrator() {
		GSWAndroidPlugIn plugIn = GSWAndroidPlugIn.getInstance(context);
		ShadowVibrator vibrator = shadowOf(context.getSystemService(Vibrator.class));
		plugIn.vibrate(250);
		assertTrue(vibrator.isVibrating());
		assertEquals(250, vibrator.getMilliseconds());
		// With repeat 2, Android repeats the pattern from index 2, the 50 ms pause, after one full
		// pass.
		long[] pattern = {0, 100, 50, 100};
		plugIn.vibrate(pattern, 2);
		assertArrayEquals(pattern, vibrator.getPattern());
		assertEquals(2, vibrator.getRepeat());
		plugIn.stop();
		assertTrue(vibrator.isCancelled());
		assertTrue(plugIn.hasVibrator());
		// Turning the shadow's vibrator off must change the answer, so hasVibrator is expected to
		// ask the system on each call rather than keep the first result.
		vibrator.setHasVibrator(false);
		assertFalse(plugIn.hasVibrator());
	}

	@Test
	public void groupPlayOpensASessionAsItsHostOnlyAfterItStarts() {
		// Lower case works because the maker check ignores case.
		ShadowBuild.setManufacturer("samsung");
		GSWAndroidPlugIn plugIn = GSWAndroidPlugIn.getInstance(context);
		// Before startGroupPlay, runGroupPlay must fail and nothing is ready.
		assertFalse(plugIn.runGroupPlay());
		assertFalse(plugIn.isGroupPlayReady());
		plugIn.startGroupPlay();
		assertTrue(plugIn.isGroupPlayReady());
		assertFalse(plugIn.isGroupPlayConnected());
		assertFalse(plugIn.isGroupPlayServer());
		// The first run opens a session, and the host status then shows through isGroupPlayServer.
		assertTrue(plugIn.runGroupPlay());
		assertTrue(plugIn.isGroupPlayConnected());
		assertTrue(plugIn.isGroupPlayServer());
		// With a session open it only joins as a participant again.
		assertTrue(plugIn.runGroupPlay());
	}

	@Test
	public void shutdownReleasesTheMulticastLockOnce() {
		GSWAndroidPlugIn plugIn = GSWAndroidPlugIn.getInstance(context);
		WifiManager wifi = context.getSystemService(WifiManager.class);
		// getInstance alone is expected to hold one multicast lock.
		assertEquals(1, shadowOf(wifi).getActiveLockCount());
		plugIn.shutdown();
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
		// A second shutdown must neither release a lock again nor throw, so the count stays at
		// zero.
		plugIn.shutdown();
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
	}

	@Test
	public void multicastMessagesComeBackFromTheGroupInOrder() throws Exception {
		GSWAndroidPlugIn plugIn = GSWAndroidPlugIn.getInstance(context);
		plugIn.startMulticast("239.7.7.7", 5007);
		// A poll in the same frame must not start a second receiver beside the first.
		assertEquals("", plugIn.receiveMulticast());
		// Give the threads a moment to start, as the game's frames would.
		Thread.sleep(1000);
		plugIn.sendMulticast("first", 1);
		plugIn.sendMulticast("second", 1);
		List<String> received = new ArrayList<String>();
		// The loop polls at most 50 times and sleeps 100 ms only on an empty poll, so it waits
		// about five seconds at most.
		for (int poll = 0; poll < 50 && received.size() < 2; poll++) {
			String message = plugIn.receiveMulticast();
			if (message.isEmpty()) Thread.sleep(100);
			else received.add(message);
		}
		assertEquals(Arrays.asList("first", "second"), received);
		assertEquals("169.254.7.2", plugIn.getRemoteIPAddress());
		// Once both messages are read, an empty string means nothing is waiting.
		assertEquals("", plugIn.receiveMulticast());
		plugIn.stopMulticast();
		// Matching by the name GSWReceiving ties this check to the plug-in's receiver threads.
		// Each must end within two seconds of stopMulticast.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!thread.getName().equals("GSWReceiving")) continue;
			thread.join(2000);
			assertFalse("a receiver is left running", thread.isAlive());
		}
	}
}
