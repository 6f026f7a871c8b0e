/*
 * Forwards LiveData values to a CombinedEnabledLiveData, and the int passed at construction picks
 * the handler. With 0, Boolean values go to onSuppressedChanged; with any other value, UserInfo
 * values go to onStatusChanged. Each instance therefore suits a single source whose value type
 * matches the chosen branch.
 */
package app.ui.viewmodel;

import androidx.lifecycle.Observer;

import app.auth.UserInfo;

public final /* synthetic */ class ValueObserver implements Observer {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ CombinedEnabledLiveData f$0;

    public /* synthetic */ ValueObserver(CombinedEnabledLiveData combinedEnabledLiveData, int i) {
        this.$r8$classId = i;
        this.f$0 = combinedEnabledLiveData;
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(Object obj) {
        switch (this.$r8$classId) {
            case 0:
                this.f$0.onSuppressedChanged((Boolean) obj);
                return;
            default:
                this.f$0.onStatusChanged((UserInfo) obj);
                return;
        }
    }
}
