/*
 * Three layout constants, with ordinals 0 to 2 in the order declared.
 */
package app.meeting.observers;

public enum VideoLayoutMode {
    GRID,
    ACTIVE_TALKER,
    NO_VIDEO
}
