/*
 * Wraps Android device services for a host app: one shared instance holds a Wi-Fi multicast lock,
 * the vibrator and the Samsung Group Play SDK, and runs a UDP multicast sender and receiver on two
 * background threads. getInstance builds the object, after which startGroupPlay and runGroupPlay
 * connect Group Play, while a listener sets the readiness flag that the status queries check.
 * startMulticast creates the worker objects that sendMulticast, stopMulticast and receiveMulticast
 * then use. Callers poll receiveMulticast, which takes one queued datagram per call and records
 * its sender, and shutdown releases the multicast lock.
 */
package com.samsung.road298;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Vibrator;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.groupplay.Sgp;
import com.samsung.android.sdk.groupplay.SgpGroupPlay;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;

public class GSWAndroidPlugIn {
	private static Vibrator myVibrator;
	/**
	 * Set by the constructor itself, so getInstance returns the same object on every later call.
	 */
	public static GSWAndroidPlugIn instance;
	private ReceivingThread receivingThread;
	private SendingThread sendingThread;
	private String multicastAddress;
	private int multicastPort;
	private Thread threadForReceiving;
	private Thread threadForSending;
	private WifiManager.MulticastLock multicastLock;
	/**
	 * Sender address of the last message taken by receiveMulticast; stays empty until one arrives.
	 */
	private String remoteIPAddress = "";
	
	private Sgp mySgp;
	private SgpGroupPlay myGroupPlay;
	private boolean groupPlaySupport;
	/**
	 * Written only by SGPListener: true after onConnected, false after onDisconnected;
	 * isGroupPlayServer and isGroupPlayConnected report false while it is false.
	 */
	private boolean groupPlayReady = false;
	
	private GSWAndroidPlugIn(Context myContext) {
		instance = this;
		
		try {
			WifiManager wifi = (WifiManager) myContext.getSystemService(Context.WIFI_SERVICE);
			multicastLock = wifi.createMulticastLock("multicastLock");
			// The lock is acquired once here and released once in shutdown; holding it lets the
			// Wi-Fi stack deliver multicast packets to this app.
			multicastLock.setReferenceCounted(true);
			multicastLock.acquire();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		myVibrator = (Vibrator) myContext
				.getSystemService(Context.VIBRATOR_SERVICE);
		
		mySgp = new Sgp();
		try {
			mySgp.initialize(myContext.getApplicationContext());
			System.out.println("GSW : SGP Initialized : SGP = " + mySgp);
			
			// mySgp was assigned just above, so this branch runs whenever initialize returns
			// without throwing.
			if (mySgp!=null) {
				System.out.println("GSW : Group Play Version : "+mySgp.getVersionName()+" / "+mySgp.getVersionCode());
				groupPlaySupport = true;
			}
		} catch (SsdkUnsupportedException e) {
			System.err.println("Required GroupoPlay is not supported on this device.");
			groupPlaySupport = false;
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Required GroupoPlay is not supported on this device.");
			groupPlaySupport = false;
		}
	}
	
	public void startGroupPlay()
	{
		try
		{
			// Readiness is not set here; it waits for the listener's onConnected callback.
			myGroupPlay = new SgpGroupPlay(new SGPListener());
			myGroupPlay.start();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	public String groupPlayVersionString()
	{
		if (mySgp!=null) return mySgp.getVersionName();
		else return "unknown";
	}
	
	public int groupPlayVersion()
	{
		if (mySgp!=null) return mySgp.getVersionCode();
		else return -1;
	}
	
	public boolean isGroupPlaySupported()
	{
		return groupPlaySupport;
	}
	
	public boolean isGroupPlayServer()
	{
		try
		{
			if (groupPlayReady) 
			{
				if (myGroupPlay!=null)
				{
					// Codes follow the log messages: 2 is host, 3 is client, 1 not connected, 0
					// unknown; any other value falls through to false.
					switch (myGroupPlay.getGroupPlayStatus()) {
					case 2:
						System.out.println("GSW : isGroupPlayServer : Open the group as a HOST.");
						return true;
					case 3:
						System.out.println("GSW : isGroupPlayServer : Connected as a CLIENT.");
						return false;
					case 1:
						System.err.println("GSW : isGroupPlayServer : NOT CONNECTED");
						return false;
					case 0:
						System.err.println("GSW : isGroupPlayServer : UNKNOWN STATUS");
						return false;
					}
				}
			} 
		} catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean isGroupPlayConnected()
	{
		try
		{
			if (groupPlayReady)
			{
				if (myGroupPlay!=null)
				{
					return myGroupPlay.hasSession();
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean isGroupPlayReady()
	{
		return groupPlayReady;
	}
	
	/**
	 * Reuses an existing session or asks the SDK to start Group Play, marking this device as a
	 * participant on success; returns false if startGroupPlay has not created myGroupPlay.
	 */
	public boolean runGroupPlay()
	{
		if (myGroupPlay!=null) {
			boolean session = false;
			try {
				// A failing session check counts as no session, so the SDK launch path is tried
				// instead.
				session = myGroupPlay.hasSession();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (session) {		// has session.
				myGroupPlay.setParticipantInfo(true);
				System.out.println("GSW : GroupPlay : Connected "
						+ myGroupPlay);
				return true;
			} else {
				if (myGroupPlay.runGroupPlay()) {
					myGroupPlay.setParticipantInfo(true);
					System.out.println("GSW : GroupPlay : Connected "
							+ myGroupPlay);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Keeps the SgpGroupPlay handed to onConnected so onDisconnected can clear the participant
	 * flag on that same object.
	 */
	private class SGPListener implements SgpGroupPlay.SgpConnectionStatusListener {

		private SgpGroupPlay mySgpGP;
		
		@Override
		public void onConnected(SgpGroupPlay sgpGP) 
		{
			mySgpGP = sgpGP;
			System.out.println("GSW : SGPListener : Connected");
			groupPlayReady = true;
		}

		@Override
		public void onDisconnected() 
		{
			System.out.println("GSW : SGPListener : Disconnected");
			mySgpGP.setParticipantInfo(false);
			mySgpGP = null;
			groupPlayReady = false;
		}
	}
	
	/**
	 * Address and port are stored in fields that both worker threads read when they open sockets.
	 */
	public void startMulticast(String ip, int port)
	{
		System.out.println("GSW : startMulticast : ip = "+ip+", port = "+port);
		multicastAddress = ip;
		multicastPort = port;
		
		// The 300 ms period is how long the sender sleeps when its queue is empty, so a message
		// queued to an idle sender waits up to about 300 ms.
		sendingThread = new SendingThread(300);
		threadForSending = new Thread(sendingThread, "GSWSending");
		threadForSending.start();
		
		receivingThread = new ReceivingThread();
		threadForReceiving = new Thread(receivingThread, "GSWReceiving");
		threadForReceiving.start();
	}
	
	/**
	 * Both flags end their loops; the receiver's stop also closes its socket so a blocked receive
	 * returns instead of waiting for another packet.
	 */
	public void stopMulticast()
	{
		System.out.println("GSW : stopMulticast");
		sendingThread.stop();
		receivingThread.stop();
	}
	
	public void sendMulticast(String message, int ttl)
	{
		if (sendingThread.isRunning) sendingThread.send(message, ttl);
	}
	
	/**
	 * When the receiver has ended (no wlan0, socket error, or stopMulticast), a fresh receiver
	 * thread is started and "" is returned; otherwise one queued message is taken, and "" also
	 * means nothing was waiting.
	 */
	public String receiveMulticast()
	{
		if (receivingThread!=null) 
		{
			if (!receivingThread.isRunning) 
			{
				receivingThread.stop();
				receivingThread = new ReceivingThread();
				threadForReceiving = new Thread(receivingThread, "GSWReceiving");
				threadForReceiving.start();
			} 
			else
			{
				if (receivingThread.count()>0)
				{
					PeerMessage msg = receivingThread.get();
					// Updated before the null check, so the sender is recorded even when the
					// message text is null.
					remoteIPAddress = msg.ipAddress;
					if (msg.message!=null) return msg.message;
				}
			}
		}
		return "";
	}
	
	public String getRemoteIPAddress() { return remoteIPAddress; }
	
	/**
	 * The field is cleared after release so a second call does not release the lock again.
	 */
	public void shutdown()
	{
		if (multicastLock!=null)
		{
			multicastLock.release();
			multicastLock = null;
		}
	}
	
	/**
	 * The context is used only on the first call; later calls return the stored instance.
	 */
	public static GSWAndroidPlugIn getInstance(Context myContext)
	{
		if (instance==null)
		{
			return new GSWAndroidPlugIn(myContext);
		} else
			return instance;
	}
	
	public void vibrate(long milliSec)
	{
		myVibrator.vibrate(milliSec);
	}
	
	/**
	 * pattern and repeat go straight to Vibrator.vibrate, where repeat -1 plays the pattern once.
	 */
	public void vibrate(long[] pattern, int repeat)
	{
		myVibrator.vibrate(pattern, repeat);
	}
	
	/**
	 * Cancels vibration only; multicast threads keep running.
	 */
	public void stop()
	{
		myVibrator.cancel();
	}
	
	public boolean hasVibrator()
	{
		return myVibrator.hasVibrator();
	}

	/**
	 * Callers append to messagesToSend under its monitor while run removes from it, so the queue
	 * is shared between threads.
	 */
	private class SendingThread implements Runnable {
		public LinkedList<PeerMessage> messagesToSend;
		public int period;
		public volatile boolean isRunning = true;

		public SendingThread(int milliSec) {
			this.messagesToSend = new LinkedList<PeerMessage>();
			this.period = milliSec;
		}

		public void send(String message, int ttl) {
			PeerMessage msg = new PeerMessage(message, ttl);
			synchronized (messagesToSend) {
				messagesToSend.addLast(msg);
			}
		}

		public void stop() {
			isRunning = false;
		}

		@Override
		public void run() {
			while (isRunning) 
			{
				PeerMessage msg = null;
				synchronized (messagesToSend) {
					if (messagesToSend.size()>0) {
						msg = messagesToSend.removeFirst();
					}
				}

				if (msg != null) {
					// Encoded with the platform default charset; the receiver decodes with the
					// default too.
					byte[] sendData = msg.message.getBytes();
						MulticastSocket socket = null;
						try {
							
							NetworkInterface ni = getNetworkInterface();
							// The message has already been removed from the queue, so with no
							// wlan0 interface it is dropped and the loop moves on without
							// sleeping.
							if (ni == null) continue;
							System.out.println("SEND : Network Interface = "+ni.getName());
							// A new unbound socket is opened per message and closed in finally.
							socket = new MulticastSocket();
							
							socket.setNetworkInterface(ni);
							
							DatagramPacket packet = new DatagramPacket(sendData,
									sendData.length,
									InetAddress.getByName(multicastAddress),
									multicastPort);
							// TTL limits router hops; PeerMessage callers choose it per message.
							socket.setTimeToLive(msg.ttl);
							System.out.println("GSW : send : msg = "+ msg.message + ", at ttl = "+ msg.ttl);
							socket.send(packet);
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							if (socket != null) socket.close();
						}

				} else {
					try {
						Thread.sleep(period);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Thread.yield();
			}
			isRunning = false;
		}
	}
	
	/**
	 * Returns the first interface whose name contains "wlan0", or null when none matches.
	 */
	private NetworkInterface getNetworkInterface()
	{
		Enumeration<NetworkInterface> nifs = null;
		try {
			nifs = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) 
		{
			e.printStackTrace();
		}
		
		NetworkInterface networkInterface = null;
		while (nifs.hasMoreElements()) {
			NetworkInterface ni = nifs.nextElement();
			if (ni.getName().contains("wlan0")) {
				networkInterface = ni;
				break;
			}
		}
		return networkInterface;
	}
	
	/**
	 * Received messages carry the sender IP and TTL 1; outgoing ones carry a TTL and no IP.
	 */
	public class PeerMessage 
	{
		public String ipAddress;
		public String message;
		public int ttl;
		
		public PeerMessage(String ip, String message)
		{
			this.ipAddress = ip; this.message = message; this.ttl = 1;
		}
		
		public PeerMessage(String message, int ttl)
		{
			this.ipAddress = null; this.message = message; this.ttl = ttl;
		}
	}

	private class ReceivingThread implements Runnable {
		public LinkedList<PeerMessage> receivedMessages;
		public volatile boolean isRunning = true;
		private MulticastSocket currentSocket;
		private boolean isJoined = false;
		private boolean isSocketOpened = false;

		public ReceivingThread() {
			this.receivedMessages = new LinkedList<PeerMessage>();
		}

		/**
		 * Called from another thread; closing the socket makes the blocked receive in run throw,
		 * the loop then sees isRunning false, and the cleared flags stop run from leaving or
		 * closing again.
		 */
		public void stop() {
			isRunning = false;
			if (currentSocket!=null)
			{
				try {
					currentSocket.leaveGroup(InetAddress.getByName(multicastAddress));
					isJoined = false;
				} catch (Exception e) {
					e.printStackTrace();
				} 
				try {
					isSocketOpened = false;
					currentSocket.close();
				} catch (Exception e) {
					e.printStackTrace();	
				}
			}
		}

		public int count() {
			synchronized (receivedMessages) {
				return receivedMessages.size();
			}
		}

		public PeerMessage get() {
			synchronized (receivedMessages) 
			{
				// removeFirst throws on an empty queue, which is why receiveMulticast checks count
				// first.
				return receivedMessages.removeFirst();
			}
		}

		@Override
		public void run() {
			isJoined = false;
			isSocketOpened = false;
			
			MulticastSocket socket=null;
			InetAddress inetAddress = null;
			try {
				
				System.out.println("GSW : RCV RUN : Port = "+multicastPort);
				// Binds to multicastPort so datagrams sent to the group on that port reach this
				// socket.
				socket = new MulticastSocket(multicastPort);
				isSocketOpened = true;
				
				inetAddress = InetAddress.getByName(multicastAddress);
				
				NetworkInterface ni = getNetworkInterface();
				// Without wlan0 the thread ends at once; the next receiveMulticast poll notices
				// and starts a new receiver.
				if (ni==null) {  
					socket.close();
					isSocketOpened = false;
					socket = null;
					isRunning = false; 
				}else {
					System.out.println("RCV : Network Interface = "+ni.getName());
					socket.joinGroup(new InetSocketAddress(multicastAddress,multicastPort), ni);
					
					currentSocket = socket;
					isJoined = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
				isRunning = false;
			}
			
			// Datagrams longer than the buffer are cut, so a 600-byte packet yields only its first
			// 512 bytes.
			byte[] buffer = new byte[512];
			
			while (isRunning) 
			{
				DatagramPacket packet;
				try {
					System.out.println("GSW : WAIT TO receive.");
					packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					synchronized (receivedMessages) 
					{
						int length = packet.getLength();
						byte[] rcv = packet.getData();
						byte[] rcvData = new byte[length];
						// Only length bytes are copied because the buffer is reused and bytes from
						// a longer earlier packet may remain after them.
						for (int i = 0; i < length; i++) rcvData[i] = rcv[i];
						
						String message = new String(rcvData);
						String socketIPAddr = packet.getAddress().getHostAddress();
						receivedMessages.addLast(new PeerMessage(socketIPAddr, message));
						System.out.println("GSW : receive : msg = "+ message + " from "+ socketIPAddr);
					}
				} catch (Exception e) {
					// Errors are logged and the loop retries while isRunning is still true.
					e.printStackTrace();
				} 
			}
			// Cleared so a later stop call does not touch a socket this cleanup is about to close.
			currentSocket = null;
			if (socket!=null)
			{
				try {
					if (isJoined)
					{
						socket.leaveGroup(inetAddress);
						isJoined = false;
					}
					if (isSocketOpened)
					{
						socket.close();
						isSocketOpened = false;
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			isRunning = false;
		}
	}
}
