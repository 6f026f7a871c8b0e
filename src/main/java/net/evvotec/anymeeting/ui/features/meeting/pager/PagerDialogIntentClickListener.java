/*
 * Dialog button handler for the meeting pager that starts the stored Intent from the stored
 * Fragment whichever button is pressed, ignoring the dialog and the button index.
 */
package net.evvotec.anymeeting.ui.features.meeting.pager;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public final class PagerDialogIntentClickListener implements DialogInterface.OnClickListener {

    final Fragment fragment;
    final Intent intent;

    public PagerDialogIntentClickListener(Fragment fragment, Intent intent) {
        this.fragment = fragment;
        this.intent = intent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        fragment.startActivity(intent);
    }
}
