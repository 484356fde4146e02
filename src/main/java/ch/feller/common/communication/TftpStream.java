/*
 * Sends one file's bytes to one client as numbered 512-byte DATA blocks, each waiting for an ACK
 * before the next is sent. Its UDPEcho signals that it is ready, and the stream then sends block
 * 1. Each new ACK moves blockNumber forward and sends the next block, and a timer resends the
 * current block when no ACK arrives. Progress, finish and failure go out as local broadcasts keyed
 * by host name. cancel ends a transfer and takes the stream off TftpServer's static list.
 */
package ch.feller.common.communication;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.discovery.UDPEcho;
import ch.feller.common.utils.data.ContextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

import static ch.feller.common.communication.TftpServer.BLOCK_SIZE;

public class TftpStream implements UDPEcho.UDPEchoListener {
    Context context;
    /**
     * Number of the last acknowledged block, 0 before the first ACK; the block sent next is always
     * blockNumber + 1.
     */
    private int blockNumber;
    /**
     * Timeout resends and socket errors add to the same count, and every new ACK resets it.
     */
    private int retryCount;
    private int progress;
    private int lastProgress;
    private long dateOfLastUpdateCommand;
    private String destinationHostName;
    private int destinationPort;
    private UDPEcho udpEcho;
    private byte[] streamData;
    /**
     * Replaced on every send, so only the timer for the latest block can fire a timeout.
     */
    private Timer timeoutTimer;

    public TftpStream(byte[] data, String name, int port, Context ctx) {
        streamData = data;
        destinationHostName = name;
        destinationPort = port;
        context = ctx;
        timeoutTimer = new Timer();
    }

    /**
     * Resets the counters so that a restarted stream begins again at block 1.
     */
    public void start() {
        blockNumber = 0;
        retryCount = 0;
        progress = 0;
        lastProgress = 0;

        udpEcho = new UDPEcho(destinationHostName, destinationPort, this);
        udpEcho.start();

        ContextUtils.sendLocalBroadcastWithString(TftpServer.TftpStreamDidStartNotification, "hostname", destinationHostName, context);
    }

    /**
     * Stopping the socket and the timer first means no further resend can fire after the stream
     * has left the list.
     */
    public void cancel() {
        if(udpEcho != null)
            udpEcho.stop();
        if(timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }
        TftpServer.removeStream(this);
    }

    /**
     * Sends block blockNumber + 1 from offset blockNumber × 512. For 1300 bytes, blocks 1 and 2
     * carry 512 bytes each, and block 3 carries 276 bytes plus 236 zero bytes, so every packet is
     * 516 bytes. When no bytes are left the stream just cancels.
     */
    public synchronized void sendNextBlock() {
        int length;
        int extraBytes;

        int nextBlockNumber = blockNumber+1;
        //Is there any data left?
        if(streamData.length > (blockNumber + 1) * BLOCK_SIZE) {
            length = BLOCK_SIZE;
            extraBytes = 0;
        } else if(streamData.length > blockNumber * BLOCK_SIZE ) {
            length = streamData.length - blockNumber * BLOCK_SIZE;
            //Check if extra padding required
            extraBytes = (length < BLOCK_SIZE) ? BLOCK_SIZE - length : 0;
        } else {
            cancel();
            return;
        }
        // The padding bytes stay zero because the array is freshly allocated and only length bytes
        // are copied into it.
        byte[] blockBytes = new byte[length + extraBytes + 4];
        //write the data
        blockBytes[0] = 0;
        blockBytes[1] = 3; //OP_DATA
        blockBytes[2] = (byte)(nextBlockNumber >> 8);
        blockBytes[3] = (byte) (nextBlockNumber & 0xff);

        System.arraycopy(streamData, blockNumber * BLOCK_SIZE, blockBytes, 4, length);
        udpEcho.sendData(blockBytes);
        if(timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }
        // The task only acts if its timer is still the current one, checked under the stream's
        // lock, so a task from a superseded send does nothing.
        final Timer timer = new Timer();
        timeoutTimer = timer;
        timeoutTimer.schedule(new TimerTask() {
            public void run() {
                synchronized (TftpStream.this) {
                    if (timeoutTimer == timer)
                        timeout();
                }
            }
        }, 1000);
    }

    /**
     * Resends while retryCount is at most 10, which allows up to 11 resends of one block. After
     * that, if the unacknowledged block is the last one, the stream counts as finished. For 1300
     * bytes, ceil(1300 / 512) is 3: blockNumber 2 gives 3 < 3, false, so it finishes, while
     * blockNumber 1 gives a failure.
     */
    public synchronized void timeout() {

        if (retryCount <= TftpServer.TFTP_RETRIES) {
            sendNextBlock();
            ++retryCount;
        }
        else {
            //Are we finished?
            if(blockNumber +1 < (streamData.length+BLOCK_SIZE-1)/BLOCK_SIZE) {
                Log.i(CommonApplication.LOG_TAG, String.format("TftpStream: failed at block %d after %d retries.", blockNumber + 1, retryCount));
                cancel();
                ContextUtils.sendLocalBroadcastWithString(TftpServer.TftpStreamDidFailNotification, "hostname", destinationHostName, context);

            } else {
                cancel();
                ContextUtils.sendLocalBroadcastWithString(TftpServer.TftpStreamDidFinishNotification, "hostname", destinationHostName, context);
            }
        }
    }

    public synchronized void onDataReceived(byte[] data, String addressString) {
        String[] addressParts = addressString.split(":");
        if(addressParts.length == 2) {
            String hostname = addressParts[0];
            int port = Integer.valueOf(addressParts[1]).intValue();
            int opcode = ((data[0] & 0xff) << 8 ) | (data[1] & 0xff);

            switch(opcode) {
                case TftpServer.OP_RRQ:
                    Log.i(CommonApplication.LOG_TAG, "Should not receive OP_RRQ in TFTP stream.");
                    break;

                case TftpServer.OP_WRQ:
                    Log.i(CommonApplication.LOG_TAG, "Should not receive OP_WRQ in TFTP stream.");
                    break;

                case TftpServer.OP_DATA:
                    Log.i(CommonApplication.LOG_TAG, "Should not receive OP_DATA in TFTP write stream.");
                    break;

                case TftpServer.OP_ACK:
                    int currentBlockNumber = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
                    // A repeated ACK for the current block is ignored and its timer keeps running.
                    // Any other number is taken as the new position, and it is logged when it is
                    // not the next one.
                    if(currentBlockNumber != blockNumber) {
                        if(currentBlockNumber != blockNumber+1)
                            Log.i(CommonApplication.LOG_TAG, "TftpStream: unexpected blocknumber " + currentBlockNumber + " received (expected " + (blockNumber+1) + ")");
                        blockNumber = currentBlockNumber;
                        // For 1300 bytes numberOfBlocks is 3, so ACKs 1 and 2 give a progress of
                        // 33 and 66.
                        int numberOfBlocks = (streamData.length/BLOCK_SIZE)+1;
                        progress = (blockNumber * 100)/numberOfBlocks;
                        retryCount = 0;
                        if(streamData.length > blockNumber * BLOCK_SIZE) {
                            sendNextBlock();
                            if(progress != lastProgress) {
                                //Limit progress updates to at most one every 500 ms
                                if(dateOfLastUpdateCommand == 0 || dateOfLastUpdateCommand - System.currentTimeMillis() < -500) {
                                    Intent intent = new Intent(TftpServer.TftpStreamDidUpdateNotification);
                                    Bundle extras = new Bundle();
                                    extras.putString("hostname", destinationHostName);
                                    extras.putInt("progress", progress);
                                    intent.putExtras(extras);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                    lastProgress = progress;
                                    dateOfLastUpdateCommand = System.currentTimeMillis();
                                }
                            }

                        } else {
                            cancel();
                            ContextUtils.sendLocalBroadcastWithString(TftpServer.TftpStreamDidFinishNotification, "hostname", destinationHostName, context);
                        }
                    }
                    break;

                case TftpServer.OP_ERROR:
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
        }
    }

    /**
     * Ten socket errors in a row, or fewer after timeout resends, since the count is shared, fail
     * the transfer.
     */
    public void onErrorReceived(String errorString){
        retryCount++;
        if(retryCount >= TftpServer.TFTP_RETRIES) {
            cancel();
            ContextUtils.sendLocalBroadcastWithString(TftpServer.TftpStreamDidFailNotification, "hostname", destinationHostName, context);
        }
    }

    public void onDataSent(byte[] data, String addressString) {;}

    public void onFailedToSend(String errorString){
        retryCount++;
        if(retryCount >= TftpServer.TFTP_RETRIES) {
            cancel();
            ContextUtils.sendLocalBroadcastWithString(TftpServer.TftpStreamDidFailNotification, "hostname", destinationHostName, context);
        }
    }

    // Delegate Methods

    public void onDidStartWithAddress(String addressString) {
        // Sending block 1 once the socket is ready starts the transfer.
        sendNextBlock();
    }

    public void onDidStopWithError(String errorString) {
        Log.e(CommonApplication.LOG_TAG, "TftpStream: did stop with error " + errorString);
        cancel();
        // A stop without error text only cancels the stream and sends no failure broadcast.
        if(errorString != null)
            ContextUtils.sendLocalBroadcastWithString(TftpServer.TftpStreamDidFailNotification, "hostname", destinationHostName, context);

    }

    public String getDestinationHostName() {
        return destinationHostName;
    }

}
