/*
 * Routes a compound button's checked change to one of two static handlers on RalvoTorFragment. The
 * type given at construction picks the handler, which receives the fragment, the button and the
 * new state.
 */
package ralvotor;

import android.widget.CompoundButton;

import net.evvotec.anymeeting.ui.features.meeting.settings.RalvoTorFragment;

public final class RalvoTorSwitchListener implements CompoundButton.OnCheckedChangeListener {
    // Selects which fragment handler receives the change
    public final int type;
    public final RalvoTorFragment fragment;

    public RalvoTorSwitchListener(RalvoTorFragment ralvoTorFragment, int type) {
        this.type = type;
        this.fragment = ralvoTorFragment;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Type 0 goes to onBackgroundBlurChanged; any other value, not only 1, goes to
        // onMuteAudioPromptChanged.
        switch (this.type) {
            case 0:
                RalvoTorFragment.onBackgroundBlurChanged(this.fragment, compoundButton, isChecked);
                return;
            default:
                RalvoTorFragment.onMuteAudioPromptChanged(this.fragment, compoundButton, isChecked);
                return;
        }
    }
}
