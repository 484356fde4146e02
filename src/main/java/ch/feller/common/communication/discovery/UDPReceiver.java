/*
 * Listens for broadcast discovery replies on UDP port 51235 and passes each one to a callback
 * until stopped or until replies dry up. The first reply may take up to 10 seconds. After that, a
 * 1-second gap ends the run, so the timeout callback marks the end of every unstopped round,
 * whether or not anything arrived. stop sets a flag and closes the socket from another thread,
 * which aborts the blocking receive.
 */
package ch.feller.common.communication.discovery;

import android.content.Context;

import ch.feller.common.communication.discovery.callbacks.DiscoveryDataReceiveTimeoutCallback;
import ch.feller.common.communication.discovery.callbacks.DiscoveryDataReceivedCallback;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public class UDPReceiver implements Runnable {

	private DatagramSocket dsocket;
	private volatile boolean stopped;

	private DiscoveryDataReceivedCallback callback;
	private DiscoveryDataReceiveTimeoutCallback timeoutCallback;
	private Context context;

	public UDPReceiver(DiscoveryDataReceivedCallback callback,
			DiscoveryDataReceiveTimeoutCallback timeoutCallback, Context context) {
		this.callback = callback;
		this.timeoutCallback = timeoutCallback;
		this.context = context;
	}

	@Override
	public void run() {
		byte[] data = null;
		int transmissionCount = 0;
		try {
			while (!stopped) {
				if (dsocket == null) {
					// Created unbound so address reuse can be enabled before the bind to the fixed
					// port.
					dsocket = new DatagramSocket(null);
					dsocket.setReuseAddress(true);
					dsocket.setBroadcast(true);
					dsocket.bind(new InetSocketAddress(51235));
				}
				dsocket.setSoTimeout(transmissionCount == 0 ? 10000 : 1000);
				// An 84-byte buffer covers the last byte index KnxDiscoveryResponse reads. Longer
				// datagrams are cut to this size.
				byte[] receiveData = new byte[84];
				DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
				dsocket.receive(receivePacket);
				// getData returns the whole buffer, not only the received length.
				data = receivePacket.getData();
				receivePacket.setLength(receiveData.length);
				if (callback != null) {
					callback.onDataReceived(data, receivePacket.getAddress().getHostAddress());
				}
				transmissionCount++;
			}
		} catch (SocketTimeoutException e) {
			dsocket.close();
			if (timeoutCallback != null) {
				timeoutCallback.onDiscoveryTimeout();
			}
		} catch (IOException e) {
			// An IOException after stop is the expected result of closing the socket, so it is
			// reported only when not stopped.
			if (!stopped && timeoutCallback != null) {
				timeoutCallback.onDiscoveryTimeout();
			}
		}
	}

	public void stop() {
		stopped = true;
		if (dsocket != null) {
			dsocket.close();
			dsocket = null;
		}

	}

}
