/*
 * Provides one shared DialogInterface click listener whose onClick does nothing, whichever button
 * index is pressed.
 */
package app.email.domain;

import android.content.DialogInterface;

public final class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    public static final EmptyDialogClickListener INSTANCE = new EmptyDialogClickListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
