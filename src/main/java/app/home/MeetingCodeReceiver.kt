/*
 * One-method contract, so a deep-link handler can pass a code to whichever pane implements it.
 */
package app.home

/** A home pane that takes a meeting code handed over from a deep link. */
interface MeetingCodeReceiver {
    fun setMeetingCode(meetingCode: String)
}
