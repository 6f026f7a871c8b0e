/*
 * Keeps a feedback description and type and, on sendLogs, builds an e-mail body from the
 * description plus the last meeting code and details. It then passes the body to sendLogsToEmail
 * with the type's subject.
 */
package app.feedback.ui

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.domain.meeting.ProfileInteractor
import app.email.domain.sendLogsToEmail
import app.feedback.domain.FeedbackType
import com.necam.mobilemeetings.R
import kotlinx.coroutines.launch

class SendFeedbackViewModel(private val profileInteractor: ProfileInteractor) : ViewModel() {

    /**
     * Starts empty, so sending without setDescription gives a body holding only the formatted
     * meeting line.
     */
    private var description: String = ""

    val feedbackType: MutableLiveData<FeedbackType> =
        MutableLiveData(FeedbackType.PROBLEM)

    fun setDescription(changedDescription: String) {
        description = changedDescription
    }

    fun setFeedbackType(feedbackType: FeedbackType) {
        this.feedbackType.value = feedbackType
    }

    fun sendLogs(context: Context) {
        // A null type sends nothing; the description is read later, inside the coroutine.
        val feedbackType = this.feedbackType.value ?: return
        viewModelScope.launch {
            val sb = StringBuilder(description)
            sb.append(
                context.getString(
                    R.string.send_feedback_last_meeting_code,
                    profileInteractor.getLastMeetingCode().nonEmptyOrDash(),
                    profileInteractor.getLastMeetingDetails().nonEmptyOrDash()
                )
            )
            context.sendLogsToEmail(sb.toString(), feedbackType.subject)
        }
    }

    /**
     * Null or empty strings become "-" so neither format argument is blank.
     */
    private fun String?.nonEmptyOrDash(): String =
        if (this == null || this.isEmpty()) "-" else this
}
