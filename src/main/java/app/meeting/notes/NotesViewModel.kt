/*
 * Exposes two streams for the notes screen: Firebase info from the meeting interactor, which drops
 * consecutive equal values, and security settings from the config interactor.
 */
package app.meeting.notes

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import app.domain.meeting.MeetingConfigInteractor
import app.domain.meeting.MeetingInteractor
import app.firebase.FirebaseInfo
import androidx.lifecycle.distinctUntilChanged
import app.meeting.model.MeetingSecuritySettings

class NotesViewModel(
    meetingInteractor: MeetingInteractor,
    configInteractor: MeetingConfigInteractor,
) : ViewModel() {

    val notes: LiveData<FirebaseInfo> = meetingInteractor.feedback.distinctUntilChanged()
    val securityStatus: LiveData<MeetingSecuritySettings> = configInteractor.observeVideoLayout()
}
