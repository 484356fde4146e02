/*
 * Serves files to TFTP clients over UDP: it listens on a fixed port through a UDPEcho and handles
 * each read request by finding the named file in the cache folder, or else under the firmware
 * assets. It then hands the bytes to a new TftpStream, which does the sending. Incoming ACK
 * packets are passed to the stream registered for the sender's host. The static stream list and a
 * "FirmwareUpdateIsRunning" preference stay in step: the flag is set on each add and removed when
 * the list empties. Repeated socket errors stop the listener and restart it ten seconds later.
 */
package ch.feller.common.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.discovery.UDPEcho;
import ch.feller.common.listeners.CompletionListener;
import ch.feller.common.utils.data.FileUtils;
import ch.feller.common.utils.network.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;

public class TftpServer implements UDPEcho.UDPEchoListener {

    /**
     * Action names of the local broadcasts that TftpStream sends; each carries the client host
     * under the "hostname" extra, and the update broadcast also carries "progress".
     */
    static final public String TftpStreamDidStartNotification = "TftpStreamDidStartNotification";
    static final public String TftpStreamDidUpdateNotification = "TftpStreamDidUpdateNotification";
    static final public String TftpStreamDidFailNotification = "TftpStreamDidFailNotification";
    static final public String TftpStreamDidFinishNotification = "TftpStreamDidFinishNotification";

    // Commands
    static final public int OP_RRQ  = 1 ;     /* read request */
    static final public int OP_WRQ  = 2 ;     /* write request */
    /**
     * Every packet starts with its opcode as a big-endian 16-bit value, so DATA goes out as the
     * bytes 0x00 0x03.
     */
    static final public int OP_DATA = 3 ;     /* data */
    static final public int OP_ACK = 4;       /* ack */
    static final public int OP_ERROR = 5 ;    /* error */

    // Error codes.
    static final public int EC_UNDEF = 0 ;    /* Not defined, see error message */
    static final public int EC_NOTFOUND = 1 ; /* File not found */
    static final public int EC_NOACCESS = 2 ; /* Access violation */
    static final public int EC_DISKFULL = 3 ; /* Disk full or allocation exceeded */
    static final public int EC_ILLEGAL = 4 ;  /* Illegal TFTP operation */
    static final public int EC_BAD_TID = 5;   /* Unknown transfer ID */
    static final public int EC_EXISTS = 6 ;  /* File already exists */

    // Local defines
    static final public int TFTP_PORT = 10069;
    static final public int TFTP_RETRIES = 10;
    static final public String DEFAULT_MODE = "netascii";
    /**
     * Payload bytes per DATA packet; the packet adds a 4-byte header of opcode and block number.
     */
    static final public int BLOCK_SIZE = 512;
    static final public int PACKET_SIZE  = BLOCK_SIZE + 4;
    static final public int TFTP_TIMEOUT= 1000;
    static final public int MAX_RETRY_COUNT = 3;

    static public enum TftpServerStatus {
        TftpServerStatusInitialized,
        TftpServerStatusStarted,
        TftpServerStatusStopped,
        TftpServerStatusStoppedByError
    }

    /**
     * Counts consecutive socket errors; a successful send, a start or a stop resets it to 0.
     */
    private int retryCount;
    private UDPEcho udpEcho;
    private CompletionListener completionListener;
    private TftpServerStatus status;
    private Context context;

    /**
     * Shared by all server instances and by the streams themselves; created on the first add.
     */
    static private ArrayList<TftpStream> allStreams;

    static synchronized public void addStream(TftpStream stream) {
        if(allStreams == null)
            allStreams = new ArrayList<>();
        allStreams.add(stream);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CommonApplication.getContext());
        pref.edit().putInt("FirmwareUpdateIsRunning", 1).apply();

    }

    /**
     * Clearing the flag only when the list is empty keeps it set while any transfer is still
     * registered.
     */
    static synchronized public void removeStream(TftpStream stream) {
        allStreams.remove(stream);
        if(allStreams.size() == 0) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CommonApplication.getContext());
            pref.edit().remove("FirmwareUpdateIsRunning").apply();
        }
    }

    /**
     * Matches on host name only, so a second client port on the same host finds the same stream;
     * the first match wins.
     */
    static synchronized public TftpStream streamForAddress(String host) {
        if(allStreams != null) {
            for(TftpStream stream : allStreams) {
                if(stream.getDestinationHostName().equals(host)) {
                    return stream;
                }
            }
        }
        return null;
    }

    public TftpServer(Context ctx) {
        context = ctx;
        status=TftpServerStatus.TftpServerStatusInitialized;
    }

    /**
     * The listener is stored here and called once, from onDidStartWithAddress or
     * onDidStopWithError, which then clear it. Calling stopServer first stops any earlier UDPEcho
     * before the field is replaced.
     */
    public void startServer(CompletionListener listener) {
        completionListener = listener;
        stopServer();
        udpEcho = new UDPEcho(null, 0, this) ;
        udpEcho.start(TFTP_PORT);
        retryCount = 0;


        InetAddress ip = NetworkUtils.getIPAddress(true);
        if(ip != null)
            Log.i(CommonApplication.LOG_TAG, "TftpServer: Starting on IP " + ip.getHostAddress() + ", port "+ TFTP_PORT);
        else
            Log.i(CommonApplication.LOG_TAG, "TftpServer: Starting on port " + TFTP_PORT);
    }

    public void stopServer() {
        if(udpEcho != null) {
            Log.i(CommonApplication.LOG_TAG, "TftpServer: Stopping");
            udpEcho.stop();
        }
        retryCount = 0;
        // Only a Started server becomes Stopped; Initialized and StoppedByError are kept.
        if(status == TftpServerStatus.TftpServerStatusStarted)
            status=TftpServerStatus.TftpServerStatusStopped;
    }

    public boolean isRunning() {
        return udpEcho.isRunning();
    }

    // Delegate Methods

    public void onDataReceived(byte[] data, String addressString) {
        // The sender arrives as "host:port"; an address with more colons, such as an IPv6 literal,
        // splits into more than two parts and is only logged.
        String[] addressParts = addressString.split(":");
        if(addressParts.length == 2) {
            String hostname = addressParts[0];
            int port = Integer.valueOf(addressParts[1]);
            // For example, the bytes 0x00 0x04 give 4, which is OP_ACK.
            int opcode = ((data[0] & 0xff) << 8 ) | (data[1] & 0xff);
            switch (opcode) {
                case OP_RRQ: {
                    // A new request from the same host cancels the old transfer, and cancel also
                    // removes it from the stream list.
                    TftpStream oldStream = streamForAddress(hostname);
                    if(oldStream != null) {
                        oldStream.cancel();
                    }
                    // See what file is wanted
                    int typeEnd = -1;
                    int nameEnd = -1;
                    try {
                        // The first zero after the opcode ends the file name and the second ends
                        // the mode. For 00 01 'f' 'w' '.' 'b' 'i' 'n' 00 'o' 'c' 't' 'e' 't' 00,
                        // nameEnd is 8, typeEnd is 14 and the name is "fw.bin". A packet without a
                        // zero gives a negative length, and the catch below logs it.
                        for(int i=2; i<data.length; i++) {
                            if(data[i] == 0) {
                                if(nameEnd >= 0) {
                                    typeEnd = i;
                                    break;
                                }
                                nameEnd = i;
                            }
                        }
                        String name = new String(data, 2, nameEnd - 2, "ISO-8859-1").trim();
                        String type = new String(data, nameEnd + 1, typeEnd - nameEnd, "ISO-8859-1").trim();
                        String path = context.getCacheDir().getPath();
                        // Canonical paths resolve ".." and links, so a name such as "../x"
                        // resolves outside the cache folder and the request gets no reply.
                        if (!isInsideFolder(new File(path), new File(path + "/" + name))) {
                            Log.i(CommonApplication.LOG_TAG, String.format("TFTP RRQ for illegal file name '%s' rejected", name));
                            break;
                        }
                        byte[] fileData;
                        //Load from cache
                        if (new File(path + "/" + name).exists()) {
                            fileData = FileUtils.readFileBytes(context, path+"/" + name);
                        } else { // Load from assets
                            fileData = FileUtils.readAssetsFileBytes(context, "firmware/" + name);
                        }
                        // An empty file starts no stream and gets no reply.
                        if (fileData.length > 0) {
                            TftpStream newStream = new TftpStream(fileData, hostname, port, context);
                            TftpServer.addStream(newStream);
                            newStream.start();
                        }
                    } catch(Exception ex) {
                        Log.i(CommonApplication.LOG_TAG, String.format("Handling TFTP RRQ causes exception", ex.toString()));
                        ex.printStackTrace();
                    }
                }
                break;
                case OP_WRQ:
                    break;

                case OP_DATA:
                    break;

                // The ACK is handed over with its original address, and the stream parses it
                // again.
                case OP_ACK: {
                    TftpStream stream = streamForAddress(hostname);
                    if (stream != null) {
                        stream.onDataReceived(data, addressString);
                    }
                }
                break;
                case OP_ERROR:
                    // The error code sits in bytes 2 and 3, and the text follows from byte 4 to
                    // the end of the packet.
                    int errorCode = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
                    try {
                        String errorString = new String(data, 4, data.length - 4, "ascii");
                        Log.i(CommonApplication.LOG_TAG, String.format("TFTP error %d ('%s') received.", errorCode, errorString));
                    }
                    catch(UnsupportedEncodingException ex) {
                    }
                    break;

                default:
                    Log.i(CommonApplication.LOG_TAG, String.format("Illegal TFTP opcode %d received", opcode));
                    break;
            }
        } else {
            Log.i(CommonApplication.LOG_TAG, String.format("Illegal address received: %s", addressString));
        }
    }

    /**
     * Adding a separator to the folder path stops a sibling such as "/cache2" from matching the
     * prefix "/cache".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * On the third consecutive error the listener stops, which resets the count, and it restarts
     * after 10000 ms on the main thread. The restart passes no listener, so nobody gets a
     * completion call for it.
     */
    public void onErrorReceived(String errorString) {
        retryCount++;
        if(retryCount == MAX_RETRY_COUNT) {
            stopServer();
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                public void run() {
                    startServer(null);
                }
            }, 10000);
        }
    }

    public void onDataSent(byte[] data, String addressString) {
        retryCount = 0;
    }

    public void onFailedToSend(String errorString) {
        retryCount++;
        if(retryCount == MAX_RETRY_COUNT) {
            stopServer();
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                public void run() {
                    startServer(null);
                }
            }, 10000);
        }
    }

    /**
     * Marks the server Started and reports success to the waiting listener once.
     */
    public void onDidStartWithAddress(String addressString) {
        retryCount = 0;
        status = TftpServer.TftpServerStatus.TftpServerStatusStarted;
        if(completionListener != null) {
            completionListener.onCompletion(true, null);
            completionListener = null;
        }
    }

    /**
     * stopServer runs first, so the StoppedByError status set after it is not replaced by Stopped.
     */
    public void onDidStopWithError(String errorString) {
        Log.e(CommonApplication.LOG_TAG, "TftpServer: did stop with error " + errorString);
        stopServer();
        status = TftpServer.TftpServerStatus.TftpServerStatusStoppedByError;
        if(completionListener != null) {
            completionListener.onCompletion(false, errorString);
            completionListener = null;
        }
    }

}
