package app.input;

import com.heapanalytics.android.internal.EventProtos$Message;

import app.core.EventPersist;

/**
 * Records each status change or message through delegateRecorder first, then passes it on to next.
 * next may be null, in which case nothing is forwarded.
 */
public class ForwardingListener implements EventPersist
{
    private final com.heapanalytics.android.eventdef.b_2 delegateRecorder;
    private final EventPersist next;
    
    public ForwardingListener(final com.heapanalytics.android.eventdef.b_2 delegateRecorder, final EventPersist next) {
        this.delegateRecorder = delegateRecorder;
        this.next = next;
    }
    
    @Override
    public void onStatusChanged(final boolean status) {
        this.delegateRecorder.a();
        final EventPersist next = this.next;
        if (next != null) {
            next.onStatusChanged(status);
        }
    }
    
    @Override
    public void onMessage(final EventProtos$Message message) {
        this.delegateRecorder.g(message);
        final EventPersist next = this.next;
        if (next != null) {
            next.onMessage(message);
        }
    }
}
