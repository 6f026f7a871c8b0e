/*
 * Three feedback kinds, each with a fixed English subject line.
 */
package app.feedback.domain

/** Kind of feedback picked on the send-feedback screen; [subject] is the subject of the e-mail. */
enum class FeedbackType(val subject: String) {
    PROBLEM("Problem report"),
    IDEA("Idea"),
    OTHER("Feedback")
}
