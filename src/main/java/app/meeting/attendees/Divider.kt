/*
 * Section header keyed by an integer title; equality and hash use only the title, so two dividers
 * differing only in hasOptionsButton compare equal.
 */
package app.meeting.attendees

class Divider(val title: Int, val hasOptionsButton: Boolean = false) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Divider

        if (title != other.title) return false

        return true
    }

    override fun hashCode(): Int {
        return title
    }

    override fun toString(): String = "Divider(title=$title, hasOptionsButton=$hasOptionsButton)"
}
