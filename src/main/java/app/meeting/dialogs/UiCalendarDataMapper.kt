/*
 * Turns a nullable UserCalendarStatus and a refresh flag into the settings row's text through
 * ResourcesProvider, and builds the calendar AlertMessage from fixed string resources.
 */
package app.meeting.dialogs

import app.dialog.AlertMessage
import app.domain.calendar.UserCalendarStatus
import com.necam.mobilemeetings.R
import resources.ResourcesProvider

/**
 * Texts and dialogs of the calendar connection shown in the settings.
 */
class UiCalendarDataMapper(private val resourcesProvider: ResourcesProvider) {

    /**
     * The calendar row's title: the linked calendar's e-mail (or provider when the e-mail is
     * unknown), an invitation to connect one, or the refreshing text while a reload is forced.
     */
    fun toCalendarTitle(status: UserCalendarStatus?, forceRefresh: Boolean): String {
        // A calendar counts as linked only when a provider is set, and then the e-mail is
        // preferred: provider set with e-mail null gives the provider, and provider null gives
        // null whatever the e-mail.
        val linked = status?.calendarProvider?.let { status.calendarEmail ?: it }
        return when {
            // Checked first, so a forced refresh shows the refreshing text even while a calendar
            // is linked.
            forceRefresh -> resourcesProvider.getString(R.string.settings_calendar_refreshing)
            linked != null -> resourcesProvider.getString(R.string.settings_calendar_connected, linked)
            else -> resourcesProvider.getString(R.string.settings_calendar_connect)
        }
    }

    /**
     * Asked when a calendar is already linked; its id is the one the settings screen answers with a
     * disconnect.
     */
    fun connectCalendarDialog(): AlertMessage = AlertMessage(
        resourcesProvider,
        id = "dialog_disconnect_calendar",
        title = R.string.dialog_disconnect_calendar_title,
        message = R.string.dialog_disconnect_calendar_message,
        acceptButton = R.string.dialog_disconnect_calendar_accept,
        cancelButton = R.string.button_cancel
    )
}
