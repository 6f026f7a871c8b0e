/*
 * Stand-in for the Heap SDK's internal event store interface (relocated to app.core in the first
 * commit, not served): where tracked messages are kept until they are sent.
 */
package app.core;

import com.heapanalytics.android.internal.EventProtos;

public interface EventPersist {

    void persist(EventProtos.Message message);

    void close(boolean flushEvents);
}
