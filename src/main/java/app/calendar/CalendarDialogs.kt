package app.calendar

import android.content.Context
import android.net.Uri
import android.os.Bundle
import meeting.error.MeetingError
import com.necam.mobilemeetings.R
import user.UserInfo
import app.meeting.ScheduledMeetingData as ScheduledMeetingApiData
import app.meeting3.AlertMessage
import app.meeting3.ScheduledMeetingData
import net.evvotec.anymeeting.AppBuildInfo
import meeting3.MeetingParamsAttendeeRequest
import meeting3.MeetingParamsCalendarRequest
import meeting3.MeetingParamsRequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CalendarDialogs(appContext: Context) {
  private val context = appContext
  /**
   * Formats UTC timestamps with milliseconds and a literal Z, e.g. 0 ms becomes
   * 1970-01-01T00:00:00.000Z; Locale.US keeps the digits ASCII.
   */
  private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("GMT")
  }

  fun buildJoinUrl(meetingCode:String?, name: String?=null, email:String?=null, meetingPassword:String?)
    = buildUrl("join", meetingCode, name, email, meetingPassword)

  private fun buildUrl(command:String, meetingCode:String?, name: String?, email:String?, meetingPassword:String?): String {
    return Uri.Builder()
      .scheme("https")
      .authority(AppBuildInfo.BASE_HOST)
      .appendPath(command)
      .apply {
        // Null arguments are left out of the URL entirely, not sent as empty parameters.
        meetingCode?.run { appendQueryParameter("meeting_code",meetingCode) }
        name?.run { appendQueryParameter("name",name) }
        email?.run { appendQueryParameter("email",email) }
        meetingPassword?.run { appendQueryParameter("meeting_password", meetingPassword) }
      }
      .build()
      .toString()
  }

  /**
   * Starting never carries a meeting password.
   */
  fun buildStartUrl(meetingCode:String?, name: String?, email:String?=null) = buildUrl("start", meetingCode, name, email, null)

  fun alreadyHostingDialog(data: ScheduledMeetingData): AlertMessage {
    val args = Bundle().apply { putSerializable("meeting_data", data) }
    return AlertMessage(context, "DIALOG_ALREADY_HOSTING", titleId = R.string.home_calendar_already_hosting_title, messageId = R.string.home_calendar_already_hosting_msg, acceptButton = R.string.home_calendar_already_hosting_accept_btn, cancelButton = android.R.string.cancel, data = args)
  }

  fun getCalendarConnectedMessage() = context.getString(R.string.toast_calendar_connected)

  fun earlyStartDialog()
  = AlertMessage(context, message = context.getString(R.string.home_calendar_dialog_early_start), acceptButton = android.R.string.ok)

  fun meetingSoonDialog(): AlertMessage
  =  AlertMessage(context, "DIALOG_ANOTHER_MEETING_SOON", titleId = R.string.home_calendar_meeting_soon_title, messageId = R.string.home_calendar_meeting_soon_msg, acceptButton = R.string.home_calendar_meeting_soon_accept_btn, cancelButton = android.R.string.cancel)

  fun getUnknownErrorMessage() = context.getString(R.string.error_unknown)

  fun getErrorMessage(error: MeetingError) = if (error.type == MeetingError.ErrorType.NO_INTERNET) {
    context.getString(R.string.error_no_internet)
  } else {
    context.getString(R.string.error_unknown)
  }

  fun filterMeetings(
    list: List<ScheduledMeetingApiData>,
    userInfo: UserInfo?,
    hostingMeetingCode: String?,
    ignoredMeetingCode: String?
  ): List<ScheduledMeetingData> {
    // Skips the ignored meeting and phone calls the user does not organize; a null meeting code
    // never matches either filter.
    return list.mapNotNull { meeting ->
      if (meeting.meetingCode != null && meeting.meetingCode == ignoredMeetingCode) {
        return@mapNotNull null
      }

      if (meeting.isPhoneCall && !meeting.isOrganizer) {
        return@mapNotNull null
      }

      // When the user organizes a meeting with no organizer name, the user's own name is shown.
      val organizer =
        if (meeting.isOrganizer && meeting.organizer == null) userInfo?.name else meeting.organizer

      val isMeetingHosted = meeting.meetingCode != null && meeting.meetingCode == hostingMeetingCode
      // A meeting can be started up to 15 minutes before its start time
      val canUserStart =
        isMeetingHosted || meeting.startTime - System.currentTimeMillis() < 900000L
      ScheduledMeetingData(
        isStarted = isMeetingHosted,
        canBeStarted = canUserStart,
        meetingTitle = meeting.meetingTitle?.run {
          // Both empty and null titles fall back to the untitled label.
          if (isEmpty()) context.getString(R.string.home_calendar_untitled_meeting) else this
        }
          ?: context.getString(R.string.home_calendar_untitled_meeting),
        startTime = meeting.startTime,
        duration = meeting.duration,
        organizer = organizer,
        isOrganizer = meeting.isOrganizer,
        isPhoneCall = meeting.isPhoneCall,
        meetingUrl = meeting.meetingUrl,
        externalEmail = meeting.externalEmail,
        externalMeetingType = meeting.externalMeetingType,
        meetingCode = meeting.meetingCode,
        meetingPassword = meeting.meetingPassword,
        externalEventId = meeting.externalEventId,
        shortcut = meeting.shortcut,
        attendees = meeting.attendees
      )
    }
  }

  fun toCalendarEvent(data: ScheduledMeetingData)
  = MeetingParamsRequest(data.getMeetingTitle() ?: "",
    meetingParamsCalendarRequest = MeetingParamsCalendarRequest(data.getExternalEventId(), dateFormat.format(Date(data.getStartTime())), dateFormat.format(Date(data.getStartTime() + data.getDuration())), data.getAttendees()?.mapNotNull { att ->
      val email = att.email ?: return@mapNotNull null
      MeetingParamsAttendeeRequest(email,  att.name ?: email)
    }?.let { ArrayList(it) }))

  fun unknownErrorDialog() = AlertMessage(context,messageId = R.string.dialog_unknown_error_text, titleId = R.string.dialog_unknown_error_title)
}
