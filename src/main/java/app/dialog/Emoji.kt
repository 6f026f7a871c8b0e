/*
 * Lists the sendable reactions. Each pairs a lowercase wire code with its drawable and a
 * display-cased analytics label.
 */
package app.dialog

import androidx.annotation.DrawableRes
import com.necam.mobilemeetings.R

/**
 * The reactions an attendee can send: [code] is what goes over the wire to the meeting server and
 * comes back in other attendees' reactions, [value] the drawable shown, [analyticsName] the name
 * reported to analytics.
 */
enum class Emoji(val code: String, @DrawableRes val value: Int, val analyticsName: String) {
    FINE("fine", R.drawable.ic_emoji_fine, "Fine"),
    LOVE("love", R.drawable.ic_emoji_love, "Love"),
    SAD("sad", R.drawable.ic_emoji_sad, "Sad"),
    LAUGHTER("laughter", R.drawable.ic_emoji_laughter, "Laughter"),
    WOW("wow", R.drawable.ic_emoji_wow, "Wow"),
    THUMBSUP("thumbsup", R.drawable.ic_emoji_thumbsup, "Thumbs up"),
    THUMBSDOWN("thumbsdown", R.drawable.ic_emoji_thumbsdown, "Thumbs down"),
    APPLAUSE("applause", R.drawable.ic_emoji_applause, "Applause");

    /**
     * Returns value unchanged. The code and the label differ in case and spacing, so THUMBSUP
     * sends "thumbsup" but reports "Thumbs up", and one cannot stand in for the other.
     */
    @DrawableRes
    fun iconResId(): Int = value
}
