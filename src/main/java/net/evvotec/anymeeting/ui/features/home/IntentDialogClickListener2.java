/*
 * Starts the stored Intent from the stored Fragment when a dialog button is clicked, whatever the
 * button or dialog, and behaves the same as IntentDialogClickListener.
 */
package net.evvotec.anymeeting.ui.features.home;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public final class IntentDialogClickListener2 implements DialogInterface.OnClickListener {

    final Fragment fragment;
    final Intent intent;

    public IntentDialogClickListener2(Fragment fragment, Intent intent) {
        this.fragment = fragment;
        this.intent = intent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        fragment.startActivity(intent);
    }
}
