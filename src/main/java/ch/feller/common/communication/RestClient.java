/*
 * Runs HTTP GET and POST requests to gateways and reports the outcomes. getRestResultNoRetry opens
 * one connection, sends any POST body, records the status and optionally reads the body into a
 * RestResult, and getRestResult repeats it while the server answers 5xx. Callables from
 * getCallableRestResult run these requests on a shared cached thread pool or a given
 * CompletionService, tagging each result with its gateway. waitForFutureResultsAndNotify collects
 * a list of such futures on a separate thread, lets a ParseListener decide success, and posts
 * completion and a sync info broadcast to the main thread. Connections in flight sit in a shared
 * list so closeAllConnections can disconnect them.
 */
package ch.feller.common.communication;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.data.Gateway;
import ch.feller.common.utils.data.ContextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class RestClient {
    /**
     * A 5xx answer is retried up to 2 more times, 2000 ms apart.
     */
    public static final int RETRY_COUNT_ON_BUSY = 2;
    public static final int RETRY_DELAY_ON_BUSY = 2000;

    /**
     * The cached pool adds a thread per concurrent request and reuses idle ones; the static
     * completion service wraps this same pool.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    static final CompletionService executor = new ExecutorCompletionService(pool);

    /**
     * Shared by every request thread; all access is synchronized on the list itself.
     */
    private static final ArrayList<HttpURLConnection> openConnections = new ArrayList<HttpURLConnection>();

    public static CompletionService getExecutor() {
        return executor;
    }

    /**
     * The wait method stores parse's return as the result's success flag, so a response with a
     * success status can still count as failed.
     */
    public interface ParseListener {
        public boolean parse(RestResult restResult);
    }

    /**
     * Called on the main thread once every future in the list has been handled, before the sync
     * info broadcast.
     */
    public interface CompletionListener {
        public void onCompletion();
    }

    /**
     * One request's outcome. response starts as "", so callers get an empty string rather than
     * null when no body was read; responseData then stays null, and responseCode stays 0 when the
     * request failed before a status arrived.
     */
    public static class RestResult {
        private Gateway gateway;
        private String url;
        private String error;
        private String response = "";
        private byte[] responseData;
        private boolean success;
        private int responseCode;

        public Gateway getGateway() {
            return gateway;
        }

        public void setGateway(Gateway gateway) {
            this.gateway = gateway;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        public String getResponse() {
            return response;
        }

        public void setResponse(String data) {
            this.response = data;
        }

        public byte[] getResponseData() {
            return responseData;
        }

        public void setResponseData(byte[] responseData) {
            this.responseData = responseData;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }
    }

    public static Future<RestResult> getFutureRestResult(Gateway gateway, String url, String postData,
                                                         int timeoutMillis, boolean requestRealData) {
        // Submitted to the pool itself: no wait takes completions from a queue, so none are kept.
        return pool.submit(getCallableRestResult(gateway, url, postData, timeoutMillis, requestRealData));
    }

    public static Callable<RestResult> getCallableRestResult(final Gateway gateway, final String urlToRead, final String postData,
                                                       final int timeoutMillis, final boolean needsResult) {
        // An IOException (no connection, timeout) becomes a failed result carrying the URL, so the
        // future completes normally; the gateway is attached either way so the waiter can sort the
        // result.
        return new Callable<RestResult>() {
            @Override
            public RestResult call() throws IOException {
                RestResult restResult = null;
                try {
                    restResult = getRestResult(urlToRead, postData, timeoutMillis, needsResult);
                } catch (IOException e) {
                    Log.e(CommonApplication.LOG_TAG, "getFutureRestResult() caused exception " + e.toString());
                    restResult = new RestResult();
                    restResult.setUrl(urlToRead);
                    restResult.setSuccess(false);
                }
                restResult.setGateway(gateway);
                return restResult;
            }
        };
    }

    /**
     * Submitting through the given service also makes the finished future available from that
     * service's take and poll.
     */
    public static Future<RestResult> getFutureRestResult(final CompletionService service, final Gateway gateway,
                                                         final String urlToRead, final String postData,
                                                         final int timeoutMillis, final boolean needsResult) {
        return service.submit(getCallableRestResult(gateway, urlToRead, postData, timeoutMillis, needsResult));
    }

    public static void waitForFutureResultAndNotify(final Future<RestResult> future,
                                                    final int syncInfo, final Context context, final ParseListener listener,
                                                    final CompletionListener completionListener) {
        List<Future<RestResult>> list = new ArrayList<Future<RestResult>>();
        list.add(future);
        waitForFutureResultsAndNotify(RestClient.executor, list, syncInfo, context, listener, completionListener);
    }

    public static void waitForFutureResultsAndNotify(final CompletionService service, final List<Future<RestResult>> futures,
                                                     final int syncInfo, final Context context, final ParseListener listener) {
        waitForFutureResultsAndNotify(service, futures, syncInfo, context, listener, null);
    }

    /**
     * Waits on each of the given futures in turn. Only their own results are handled, so other
     * tasks on the same service do not affect this wait.
     */
    public static void waitForFutureResultsAndNotify(final CompletionService ecs, final List<Future<RestResult>> futures,
                                                     final int syncInfo,
                                                     final Context context, final ParseListener listener,
                                                     final CompletionListener completionListener) {
        Runnable notifyMainWhenFinished = new Runnable() {
            @Override
            public void run() {
                final ArrayList<Integer> finalSuccessPanels = new ArrayList<Integer>();
                final ArrayList<Integer> finalFailPanels = new ArrayList<Integer>();

                // get() blocks until the given future has completed, so the results are handled
                // in the order of the list.
                for (int i = 0; i < futures.size(); i++) {
                    try {
                        RestResult restResult = futures.get(i).get();

                        // With a parse listener, its verdict replaces the status-based success
                        // flag.
                        if(listener != null && listener instanceof ParseListener) {
                            restResult.setSuccess(listener.parse(restResult));
                        }

                        // Sort the gateway ids by outcome for the sync info broadcast.
                        if(restResult.getGateway() != null) {
                            if(restResult.isSuccess()) {
                                finalSuccessPanels.add((int)restResult.getGateway().getId());
                            } else {
                                finalFailPanels.add((int)restResult.getGateway().getId());
                            }
                        }
                    } catch (Exception e) {
                        // A failed get (task threw or thread interrupted) is logged and skipped,
                        // so that gateway lands in neither list. Example: futures for gateways 1,
                        // 2 and 3 where parsing returns true for 1, false for 2 and task 3 throws
                        // give success [1] and fail [2].
                        Log.e(CommonApplication.LOG_TAG, "waitForFutureResultsAndNotify() caused exception " + e.toString());
                    }
                }
                // finished response of all futures
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(completionListener != null) {
                            completionListener.onCompletion();
                        }
                        // Only a positive syncInfo triggers the broadcast; 0 or less sends
                        // nothing.
                        if(syncInfo > 0) {
                            ContextUtils.sendLocalBroadcastForSyncInfo(syncInfo, finalSuccessPanels, finalFailPanels, context);
                        }
                    }
                });
            }
        };

        // Blocks on get(), so it runs on its own thread and never on the caller's.
        new Thread(notifyMainWhenFinished).start();
    }

    public static RestResult getRestResult(final String urlToRead, final String postData,
                                           final int timeoutMillis, final boolean needsResult) throws IOException {
        // An IOException from any attempt propagates at once and ends the retries.
        RestResult result = getRestResultNoRetry(urlToRead, postData, timeoutMillis, needsResult);
        int responseCode = result.getResponseCode();
        int tmp_count = 0;

        // Retry a limited number of times while the server answers with a 5xx code.
        while (responseCode >= 500 && tmp_count < RETRY_COUNT_ON_BUSY) {
            tmp_count++;

            try {
                // Example: a gateway answering 503 three times costs three requests and about 4 s
                // of sleep, and the third 503 result is returned. An interrupt only shortens the
                // wait; the loop carries on.
                Thread.sleep(RETRY_DELAY_ON_BUSY);
            } catch (InterruptedException e) {
                // doNothing
            }
            result = getRestResultNoRetry(urlToRead, postData, timeoutMillis, needsResult);
            responseCode = result.getResponseCode();
        }
        return result;
    }

    private static RestResult getRestResultNoRetry(final String urlToRead, final String postData,
                                                   final int timeoutMillis, final boolean needsResult) throws IOException {
        long startTime = System.currentTimeMillis();
        RestResult result = new RestResult();
        HttpURLConnection urlConnection = null;
        result.setUrl(urlToRead);
        // Starts as failure, so it stays false unless a status below 400 is read.
        result.setSuccess(false);

        // Only logged; the request still runs on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.e(CommonApplication.LOG_TAG, "Reading HttpURLConnection on main thread!");
        }

        try {
            URL url = new URL(urlToRead);
            urlConnection = (HttpURLConnection) url.openConnection();
            // The same limit applies to connecting and to each read.
            urlConnection.setConnectTimeout(timeoutMillis);
            urlConnection.setReadTimeout(timeoutMillis);

            urlConnection.setRequestProperty("Connection", "keep-alive");

            // A null body leaves the connection as a GET; otherwise the body is sent as UTF-8 with
            // its byte length as Content-Length, before the connection is added to the open list.
            if (postData != null) {
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.addRequestProperty("Content-Type", "application/POST");
                byte[] outputInBytes = postData.getBytes("UTF8");
                urlConnection.setRequestProperty("Content-Length", Integer.toString(outputInBytes.length));
                urlConnection.getOutputStream().write(outputInBytes);
            }

            synchronized (openConnections) {
                openConnections.add(urlConnection);
            }

            if (urlConnection != null) {
                // Blocks until the server answers; an IOException here propagates after the
                // finally block releases the connection.
                result.setResponseCode(urlConnection.getResponseCode());
                long endXMLDownload = System.currentTimeMillis();

                // Any status below 400 counts as success, 3xx included.
                if (result.getResponseCode() < 400) {
                    result.setSuccess(true);
                } else {
                    Log.e(CommonApplication.LOG_TAG, "CommandSender.executeUrl(): " + "Response: "
                            + result.getResponseCode() + " for URL: " + urlToRead);
                }

                // The body is read only when requested and the status was a success, in 1024-byte
                // chunks until end of stream, and kept both as raw bytes and as a UTF-8 string.
                if (result.isSuccess() && needsResult) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    byte[] tempBytes = new byte[1024];
                    int bytesRead = 0;
                    while ((bytesRead = urlConnection.getInputStream().read(tempBytes)) != -1) {
                        baos.write(tempBytes, 0, bytesRead);
                    }

                    result.setResponseData(baos.toByteArray());
                    result.setResponse(baos.toString("UTF-8"));
                }
            }
        } finally {
            if (urlConnection != null) {
                // Removal and disconnect share the list's lock, on success and on failure alike,
                // so closeAllConnections never iterates while an entry is removed.
                synchronized (openConnections) {
                    openConnections.remove(urlConnection);
                    urlConnection.disconnect();
                }
            }

            long endTime = System.currentTimeMillis();
        }

        return result;
    }

    public static String getResult(final String urlToRead, final String postData,
                                   final int timeoutMillis, final boolean needsResult) throws IOException {
        // Gives "" when no body was read, for example a status of 400 or above or needsResult
        // false.
        return getRestResult(urlToRead, postData, timeoutMillis, needsResult).getResponse();
    }

    public static String getResult(final String urlToRead, final int timeoutMillis) throws IOException {
        // A GET that reads the body.
        return getResult(urlToRead, null, timeoutMillis, true);
    }

    public static void closeConnectionsForHost(final String host) {
    }

    public static void closeAllConnections() {
        // Disconnects every connection registered at this moment and empties the list, so a
        // request's own finally block later finds nothing to remove.
        synchronized (openConnections) {
            for (HttpURLConnection conn : openConnections) {
                conn.disconnect();
            }

            openConnections.clear();
        }
    }
}
