/*
 * Owns one UDP socket that sends datagrams to a fixed host and port and receives replies on a
 * background thread, reporting each event to an optional listener. start binds the socket,
 * resolves the destination and launches the receive loop. sendData does nothing until that socket
 * exists. stop closes the socket, which ends the loop, and the loop then reports
 * onDidStopWithError(null). The socket field is read by both the caller's thread and the receiver
 * thread.
 */
package ch.feller.common.communication.discovery;

import android.os.Looper;
import android.util.Log;

import ch.feller.common.CommonApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class UDPEcho {

	public interface UDPEchoListener {
		public void onDidStopWithError(String error);

		public void onDidStartWithAddress(String address);

		public void onErrorReceived(String error);

		public void onFailedToSend(String error);

		public void onDataSent(byte[] data, String address);

		public void onDataReceived(byte[] data, String address);

	}

	private DatagramSocket dsocket;
	private String destinationAddress;
	private int destinationPort;
	private InetAddress destinationInetAddress;
	private UDPEchoListener udpEchoListener;
	private boolean isRunning;

	private Thread receiverThread;

	public UDPEcho(String destinationAddress, int destinationPort, UDPEchoListener udpEchoListener) {
		this.destinationAddress = destinationAddress;
		this.destinationPort = destinationPort;
		this.udpEchoListener = udpEchoListener;
	}

	/**
	 * Does nothing if a socket is already open, so repeated calls keep the first binding. Port 0
	 * lets the system pick a free local port. On any failure the partly opened socket is closed
	 * and cleared so a later call can retry, and the listener gets onDidStopWithError with the
	 * exception message.
	 */
	public void start(int port) {
		try {
			if (dsocket == null) {
				dsocket = new DatagramSocket(port);
				destinationInetAddress = InetAddress.getByName(destinationAddress);
				receiverThread = new Thread(receiver);
				receiverThread.start();
				if (udpEchoListener != null) {
					udpEchoListener.onDidStartWithAddress(dsocket.getLocalAddress() + ":" + dsocket.getLocalPort());
				}
			}
		} catch (Exception e) {
			Log.e(CommonApplication.LOG_TAG, "UDPEcho.start(): " + e.toString());
			if (dsocket != null) {
				dsocket.close();
				dsocket = null;
			}
			if (udpEchoListener != null) {
				udpEchoListener.onDidStopWithError(e.getMessage());
			}
		}
	}

	public void start() {
		this.start(0);
	}

	/**
	 * Closing unblocks the receiver thread's pending receive. Clearing the field lets start open a
	 * fresh socket.
	 */
	public void stop() {
		if (dsocket != null) {
			dsocket.close();
			dsocket = null;
		}
	}

	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * Runs until the socket is closed or cleared. Each datagram gets a new 1024-byte buffer and is
	 * cut to its real length before delivery, so a 5-byte reply arrives as a 5-byte array. An
	 * exception whose message is exactly "Socket closed" counts as a normal stop and is not
	 * reported.
	 */
	private Runnable receiver = new Runnable() {
		public void run() {
			isRunning = true;
			// Gives this thread a message queue, so listener code running here can create an
			// Android Handler.
			Looper.prepare();
			while (dsocket != null && !dsocket.isClosed()) {
				try {
					byte[] receiveData = new byte[1024];
					DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

					dsocket.receive(receivePacket);

					byte[] data = Arrays.copyOf(receivePacket.getData(), receivePacket.getLength());
					receivePacket.setLength(receiveData.length);

					if (udpEchoListener != null) {
						udpEchoListener.onDataReceived(data,
								receivePacket.getAddress().getHostAddress() + ":" + receivePacket.getPort());
					}
				} catch (Exception e) {
					if (e.getMessage() == null || (!e.getMessage().equals("Socket closed"))) {
						Log.e(CommonApplication.LOG_TAG, "UDPEcho.receive(): " + e.toString());
						if (udpEchoListener != null) {
							udpEchoListener.onErrorReceived(e.getMessage());
						}
					}
				}
			}
			if (udpEchoListener != null) {
				udpEchoListener.onDidStopWithError(null);
			}
			isRunning = false;
		}
	};

	/**
	 * A null payload or a missing socket is ignored without a callback. Send failures go to
	 * onFailedToSend instead of being thrown.
	 */
	public void sendData(byte[] data) {
		if (data != null & dsocket != null) {
			try {
				DatagramPacket datagramPacket=new DatagramPacket(data, data.length, destinationInetAddress, destinationPort);
				dsocket.send(datagramPacket);
				if (udpEchoListener != null) {
					udpEchoListener.onDataSent(data,
							datagramPacket.getAddress().getHostAddress() + ":" + datagramPacket.getPort());
				}
			} catch (Exception e) {
				if (udpEchoListener != null) {
					udpEchoListener.onFailedToSend(e.getMessage());
				}
			}
		}

	}
}
