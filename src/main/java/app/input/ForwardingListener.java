package app.input;

import com.heapanalytics.android.eventdef.HeapEVClient;
import com.heapanalytics.android.internal.EventProtos;

import app.core.EventPersist;

/**
 * Records each close or message through delegateRecorder first, then passes it on to next.
 * next may be null, in which case nothing is forwarded.
 */
public class ForwardingListener implements EventPersist
{
    private final HeapEVClient delegateRecorder;
    private final EventPersist next;
    
    public ForwardingListener(final HeapEVClient delegateRecorder, final EventPersist next) {
        this.delegateRecorder = delegateRecorder;
        this.next = next;
    }
    
    @Override
    public void close(final boolean status) {
        this.delegateRecorder.close();
        final EventPersist next = this.next;
        if (next != null) {
            next.close(status);
        }
    }
    
    @Override
    public void persist(final EventProtos.Message message) {
        this.delegateRecorder.sendMessage(message);
        final EventPersist next = this.next;
        if (next != null) {
            next.persist(message);
        }
    }
}
