/*
 * Four pane constants, with ordinals 0 to 3 in the order declared.
 */
package app.meeting.observers;

public enum ContentPane {
    SCREEN_SHARE_IN,
    SCREEN_SHARE_OUT,
    VIDEOS,
    ATTENDEE_LIST
}
