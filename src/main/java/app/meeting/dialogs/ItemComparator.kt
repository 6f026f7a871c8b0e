/*
 * Sorts with a compareBy chain on negated flags, because false orders before true; names are
 * compared lowercased, so names differing only in case tie.
 */
package app.meeting.dialogs

import app.attendee.AttendeeItem

/**
 * Attendee list order: the current user first, then hosts, then everyone by name
 * (case-insensitive).
 */
object ItemComparator : Comparator<AttendeeItem> {
    override fun compare(a: AttendeeItem, b: AttendeeItem): Int =
        compareBy<AttendeeItem>({ !it.isCurrentUser }, { !it.isHost }, { it.name.lowercase() }).compare(a, b)
}
