/*
 * Stand-in for the Heap SDK's internal upload request (relocated to app.core in the first commit,
 * not in the served heap-android-client 1.1.1): a batch to send and the listener told of the
 * server's answer.
 */
package app.core;

import com.google.protobuf.MessageLite;

import java.net.URL;

public final class BatchRequest<T extends MessageLite> {

    public interface BatchResponseListener {
        void onResponse(int responseCode, URL url, MessageLite responseBody, Exception exception);
    }

    public final T batch;
    public final BatchResponseListener listener;

    public BatchRequest(T batch, BatchResponseListener listener) {
        this.batch = batch;
        this.listener = listener;
    }
}
