package home.calendar.ui

/** Everything a calendar list's host handles: the header, meeting-row and empty-row actions. */
interface CalendarCallbacks :
    CalendarHeaderHolder.HeaderActionListener,
    CalendarMeetingHolder.MeetingActionListener,
    CalendarEmptyHolder.EmptyStateListener
