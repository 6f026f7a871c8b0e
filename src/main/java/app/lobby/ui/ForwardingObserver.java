/*
 * Routes LiveData changes to one of two static handlers, chosen by which constructor built the
 * observer. The first constructor stores a LobbyFragment, a string and MeetingJoinData, and passes
 * each Boolean value to LobbyFragment.onMeetingStatusChanged. The second stores a coroutine scope,
 * a DebugOverlayMediator and a MeetingDialogMapper, and passes each MediaStats value to
 * DebugOverlayMediator.launchStatsCollector. The captured objects are fixed at construction and
 * sent along with every emitted value.
 */
package app.lobby.ui;

import androidx.lifecycle.Observer;

import app.dialog.MeetingJoinData;
import app.meeting.dialogs.MeetingDialogMapper;
import app.meeting.observers.DebugOverlayMediator;
import app.stats.MediaStats;

import kotlinx.coroutines.CoroutineScope;

import net.evvotec.anymeeting.ui.features.lobby.LobbyFragment;

public final /* synthetic */ class ForwardingObserver implements Observer {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;

    public /* synthetic */ ForwardingObserver(LobbyFragment lobbyFragment, String str, MeetingJoinData meetingJoinData) {
        this.$r8$classId = 0;
        this.f$0 = lobbyFragment;
        this.f$1 = str;
        this.f$2 = meetingJoinData;
    }

    public /* synthetic */ ForwardingObserver(CoroutineScope scope, DebugOverlayMediator debugOverlayMediator, MeetingDialogMapper meetingDialogMapper) {
        this.$r8$classId = 1;
        this.f$0 = scope;
        this.f$1 = debugOverlayMediator;
        this.f$2 = meetingDialogMapper;
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(Object obj) {
        // The constructors set only 0 or 1, and any value other than 0 takes the default branch. A
        // value whose type does not match its branch fails with ClassCastException.
        switch (this.$r8$classId) {
            case 0:
                LobbyFragment.onMeetingStatusChanged((LobbyFragment) this.f$0, (String) this.f$1, (MeetingJoinData) this.f$2, (Boolean) obj);
                return;
            default:
                DebugOverlayMediator.launchStatsCollector((CoroutineScope) this.f$0, (DebugOverlayMediator) this.f$1, (MeetingDialogMapper) this.f$2, (MediaStats) obj);
                return;
        }
    }
}
