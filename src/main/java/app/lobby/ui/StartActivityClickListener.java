/*
 * A dialog button handler that starts a fixed Intent from the given Fragment each time the button
 * it is attached to is clicked. The button index is ignored.
 */
package app.lobby.ui;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public final class StartActivityClickListener implements DialogInterface.OnClickListener {
    final Fragment fragment;
    final Intent intent;

    public StartActivityClickListener(Fragment fragment, Intent intent) {
        this.fragment = fragment;
        this.intent = intent;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.fragment.startActivity(this.intent);
    }
}
