/*
 * Sends one discovery datagram over UDP from a background thread. The thread's Runnable builds a
 * fixed 14-byte message that carries the device's own IPv4 address. It binds a socket on port 3671
 * with address reuse and broadcast enabled, then sends the message to port 3671 of the address
 * read from SettingsManager. Any failure is swallowed and the socket is closed in every case, so
 * each run sends at most one packet and reads no reply.
 */
package ch.feller.common.communication.knx;

import ch.feller.common.utils.data.BinaryUtils;
import ch.feller.common.utils.network.NetworkUtils;
import ch.feller.common.utils.settings.SettingsManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class KnxDiscoveryThread extends Thread {

    public KnxDiscoveryThread(KnxService service) {
        super(new Runnable() {
            private DatagramSocket socket;
            private InetAddress multicastAddress;

            @Override
            public void run() {
                InetAddress localAddress = NetworkUtils.getIPAddress(true);
                DatagramPacket serverDiscoveryRequest;
                try {
                    // Bytes 0-1 and 6-7 are fixed values. Bytes 2-3 hold the service code and
                    // bytes 4-5 the total length 14, each as the two bytes returned by
                    // BinaryUtils.converthtons. Bytes 8-11 hold the local address and bytes 12-13
                    // the port value.
                    byte[] discoverMessage = new byte[14];
                    byte[] servicCode = BinaryUtils.converthtons((short) 0x0201);
                    byte[] discoverMessageLength = BinaryUtils.converthtons((short) 14);
                    byte[] addressBytes = localAddress.getAddress();
                    byte[] port = BinaryUtils.converthtons((short) -14301);
                    discoverMessage[0] = 6;
                    discoverMessage[1] = 16;
                    discoverMessage[2] = servicCode[0];
                    discoverMessage[3] = servicCode[1];
                    discoverMessage[4] = discoverMessageLength[0];
                    discoverMessage[5] = discoverMessageLength[1];
                    discoverMessage[6] = 8;
                    discoverMessage[7] = 1;
                    // Exactly four address bytes are copied, so the layout fits only an IPv4 local
                    // address from NetworkUtils.getIPAddress(true).
                    discoverMessage[8] = addressBytes[0];
                    discoverMessage[9] = addressBytes[1];
                    discoverMessage[10] = addressBytes[2];
                    discoverMessage[11] = addressBytes[3];
                    discoverMessage[12] = port[0];
                    discoverMessage[13] = port[1];
                    // The socket is a field of this Runnable and starts out null, so it is created
                    // on the first pass. Reuse is enabled before bind because that option only
                    // affects a socket that is not yet bound.
                    if (socket == null) {
                        socket = new DatagramSocket(null);
                        socket.setReuseAddress(true);
                        socket.setBroadcast(true);
                        socket.bind(new InetSocketAddress(3671));
                    }
                    try {
                        multicastAddress = InetAddress
                                .getByName(SettingsManager.getInstance().getKnxDiscoveryAddress());
                    } catch (UnknownHostException e) {
                    }
                    serverDiscoveryRequest = new DatagramPacket(discoverMessage,
                            discoverMessage.length, multicastAddress,
                            3671);
                    socket.send(serverDiscoveryRequest);
                } catch (Exception e) {
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        });
    }

}
