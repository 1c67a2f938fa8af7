/*
 * Drives one plug-in through the calls a game makes, in order: the Group Play queries, then
 * startGroupPlay before runGroupPlay, then startMulticast before sending and polling, then
 * stopMulticast before shutdown. Every message sent is expected to come back through the plug-in's
 * own receiver, because the count of received messages is compared against messages.length.
 */
package com.samsung.road298;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * An example, not a test: it does what a Unity script does with the plug-in, with Robolectric as the
 * phone, and prints what each step gives. It asserts nothing. Its input comes as system properties:
 * mvn -q test -Dtest=UnityExample -Dgroup=239.1.2.3 -Dport=5005 -Dmessages=hello,world -Dvibrate=300 -Dmaker=samsung
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@Test
	public void playUnitysPart() throws Exception {
		String group = System.getProperty("group", "239.1.2.3");
		// A port that is not a number throws NumberFormatException here, before any plug-in
		// exists.
		int port = Integer.parseInt(System.getProperty("port", "5005"));
		// For "hello,world" this gives two messages. split drops trailing empty strings, so "a,b,"
		// also gives two.
		String[] messages = System.getProperty("messages", "hello,world").split(",");
		long vibrate = Long.parseLong(System.getProperty("vibrate", "300"));
		// The maker is set before getInstance. Any maker other than samsung, in any case, makes
		// isGroupPlaySupported print false.
		ShadowBuild.setManufacturer(System.getProperty("maker", "samsung"));
		Context context = RuntimeEnvironment.getApplication();

		GSWAndroidPlugIn plugIn = GSWAndroidPlugIn.getInstance(context);
		System.out.println("UNITY : isGroupPlaySupported = " + plugIn.isGroupPlaySupported());
		System.out.println("UNITY : groupPlayVersionString = " + plugIn.groupPlayVersionString());
		System.out.println("UNITY : groupPlayVersion = " + plugIn.groupPlayVersion());

		plugIn.startGroupPlay();
		System.out.println("UNITY : runGroupPlay = " + plugIn.runGroupPlay());
		System.out.println("UNITY : isGroupPlayReady = " + plugIn.isGroupPlayReady());
		System.out.println("UNITY : isGroupPlayConnected = " + plugIn.isGroupPlayConnected());
		System.out.println("UNITY : isGroupPlayServer = " + plugIn.isGroupPlayServer());

		plugIn.startMulticast(group, port);
		// Start() of a Unity script: a few frames pass before the first send.
		Thread.sleep(1000);
		for (String message : messages) plugIn.sendMulticast(message, 1);
		// Update(): one poll a frame, for at most five seconds.
		int received = 0;
		// The loop stops at 50 frames or once every message is counted. For two messages it ends
		// as soon as the second arrives.
		for (int frame = 0; frame < 50 && received < messages.length; frame++) {
			String message = plugIn.receiveMulticast();
			if (message.isEmpty()) {
				Thread.sleep(100);
			} else {
				received++;
				System.out.println("UNITY : received \"" + message + "\" from " + plugIn.getRemoteIPAddress());
			}
		}
		System.out.println("UNITY : " + received + " of " + messages.length + " messages came back");

		System.out.println("UNITY : hasVibrator = " + plugIn.hasVibrator());
		plugIn.vibrate(vibrate);
		// The duration is read back from the shadow, so the printed figure is what reached the
		// system vibrator.
		System.out.println("UNITY : vibrating for " + shadowOf(context.getSystemService(Vibrator.class)).getMilliseconds() + " ms");
		plugIn.stopMulticast();
		plugIn.shutdown();
		System.out.println("UNITY : shut down");
	}
}
