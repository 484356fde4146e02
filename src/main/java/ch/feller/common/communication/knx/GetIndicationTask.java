/*
 * Performs one blocking HTTP GET for a gateway's indication data and hands the whole body to a
 * callback on the Android main thread. run() blocks until the body is read or a timeout passes.
 * stop() may be called from another thread to disconnect the open connection, making the pending
 * read fail and run() end. isRunning() reports true from the start of run() until it finishes or
 * returns early.
 */
package ch.feller.common.communication.knx;

import android.os.Handler;
import android.os.Looper;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.communication.indication.callbacks.IndicationDataReceivedCallback;
import ch.feller.common.data.Gateway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;

public class GetIndicationTask implements Runnable
{

    private IndicationDataReceivedCallback dataReceivedCallback;
    private String connectionUrl;
    private long gatewayId;
    /**
     * Set by run() and read by stop(); it is null before run() opens it, so stop() then does
     * nothing.
     */
    private HttpURLConnection connection = null;

    private boolean running = false;

    public GetIndicationTask(IndicationDataReceivedCallback dataReceivedCallback, String connectionUrl, long gatewayId)
    {
        this.dataReceivedCallback = dataReceivedCallback;
        this.connectionUrl = connectionUrl;
        this.gatewayId = gatewayId;
    }

    @Override
    public void run()
    {
        running = true;
        connection = null;
        String result = "";
        try
        {
            URL url = new URL(connectionUrl);

            connection = (HttpURLConnection) url.openConnection();

            // Both the connect and the read wait up to 33 000 ms.
            int timeout = 1000 * 33;
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);

            connection.setRequestProperty("Connection", "keep-alive");

            StringBuilder response = new StringBuilder();

            BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String strLine;
            // Lines are joined without separators, so a body "a\nb" becomes "ab".
            while ((strLine = input.readLine()) != null)
            {
                response.append(strLine);
            }
            input.close();
            result = response.toString();

        }
        catch (MalformedURLException ex)
        {

        }
        catch (IOException e)
        {
            // A SocketException whose message contains "closed", as after stop(), resets running
            // and returns, and nothing is posted.
            if (e instanceof SocketException && e.getMessage().contains("closed"))
            {
                running = false;
                return;
            }
        }
        // Reached on success and on any other failure; after a timeout or a malformed URL the
        // result is still the empty string and is posted as such.
        running = false;
        if (connection != null)
        {
            connection.disconnect();
        }

        final String indicationData = result;
        // The callback runs on the main looper, and the gateway is looked up by id only then, so a
        // gateway removed in the meantime gets no callback.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Gateway  gateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);

                if(gateway != null)
                {
                    dataReceivedCallback.onDataReceived(indicationData, gateway);
                }
            }
        });
    }

    public void stop()
    {
        if(connection != null)
        {
            connection.disconnect();
        }
    }

    public long getGatewayId() {
        return gatewayId;
    }

    public boolean isRunning()
    {
        return running;
    }
}
