/*
 * Single-getter contract through which a dialog reports its result id.
 */
package app.dialog;

/**
 * A dialog that names itself by the id its results are reported under; the id also serves as the
 * fragment tag when no other tag is given.
 */
public interface DialogIdProvider {
    String getDialogId();
}
