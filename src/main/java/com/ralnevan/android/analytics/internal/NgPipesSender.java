package com.ralnevan.android.analytics.internal;

import android.content.Context;

import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RequestClient;
import com.ralnevan.ww.android.network.ResponseListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.HttpHost;
import org.apache.http.entity.StringEntity;

/**
 * Default PipesSender implementation that uses a RequestClient to send the messages in a background Thread.
 *
 */
public final class NgPipesSender implements PipesSender {
    /** the request client used to send our message */
    private RequestClient sender;

    /** single threaded thread pool */
    private ExecutorService executor;

    /** should never be null */
    private HttpHost host;

    /** the apps context */
    private Context context;

    /**
     * Constructs the sender.
     * @param host
     *      used to construct the sender class and make requests against. should not be null.
     * @param context
     *      app's context
     */
    NgPipesSender(HttpHost host, Context context) {
        this.sender = new RequestClient();
        this.executor = Executors.newFixedThreadPool(1);
        // The cast holds because Executors.newFixedThreadPool returns a ThreadPoolExecutor; this
        // pool's shutdown state is what send, close and isOpen consult.
        this.sender.setExecutor((ThreadPoolExecutor) this.executor);
        this.host = host;
        // host must not be null here, since toURI is called on it.
        this.sender.setBaseUrl(this.host.toURI());
        this.context = context;
    }

    @Override
    public void send(String message, ResponseListener responseListener) throws Exception {
        // Only the shutdown check is under the lock; the request is built and sent after it is
        // released, so a close in between is not seen by this call.
        synchronized(this) {
            if ( executor.isShutdown() ) {
                // A message sent after close is dropped with only a debug log, and the listener is
                // never called.
                Logger.debug("NGPipesSender", "Closed. Dropping message:" + message);
                return;
            }
        }

        StringEntity entity = new StringEntity(message, "utf-8");

        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        request.setBody(entity);
        request.setPath("/pipes/r.2/bulk_record_stats");
        request.setHeader("X-Ngpipes-Api", "1.0");
        request.setHeader("If-None-Match", "0");
        this.sender.send(request, responseListener);

      }

    @Override
    public void close() throws Exception {
        // Shutdown is permanent; nothing in this class reopens the executor.
        synchronized(this) {
            executor.shutdown();
        }
    }

    @Override
    public synchronized boolean isOpen() {
        return !executor.isShutdown();
    }

}
