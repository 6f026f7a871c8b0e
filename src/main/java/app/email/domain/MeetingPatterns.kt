package app.email.domain

/** The meeting patterns under the name the home and meeting code use. */
typealias MeetingPatterns = app.util.Patterns
