package app.meeting.screenshare

/**
 * Marks the pager page that shows another attendee's shared screen (ScreenShareFragment).
 */
interface ScreenShareHost
