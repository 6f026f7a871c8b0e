/*
 * Dialog button handler that starts the stored Intent from the stored Fragment. It ignores the
 * dialog and the button index, so every button it is attached to launches the same intent.
 */
package net.evvotec.anymeeting.ui.features.home;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public final class IntentDialogClickListener implements DialogInterface.OnClickListener {

    final Fragment fragment;
    final Intent intent;

    public IntentDialogClickListener(Fragment fragment, Intent intent) {
        this.fragment = fragment;
        this.intent = intent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        fragment.startActivity(intent);
    }
}
