/*
 * Creates an account through the view model's meeting interactor, passing the join data's five
 * fields in order.
 */
package app.lobby.ui

import app.dialog.MeetingJoinData

suspend fun joinMeetingContinuation(viewModel: LobbyViewModel, joinParams: MeetingJoinData) {
    viewModel.meetingInteractor.createAccount(
        joinParams.meetingIdentifier,
        joinParams.userName,
        joinParams.email,
        joinParams.password,
        joinParams.isPasswordHash
    )
}
