/*
 * Builds the app's UserInfo from a server user-info response and an optional feature list. Missing
 * names and emails become empty strings, and the meeting link is derived rather than read.
 */
package app.api.mapper

import meeting3.UserFeatureList
import meeting3.UserInfo as UserInfoResponse
import net.evvotec.anymeeting.AppBuildInfo
import user.UserInfo

/**
 * Maps the calendar client's Firebird user info and feature list to its user profile.
 */
class LoginDataMapper {

    /**
     * meetingUrl joins the build's meeting base URL and shortcutURL with a slash, so shortcutURL
     * "abc" gives the base URL followed by "/abc". Calendar integration is on only when the list
     * exists and its value is exactly "enabled". A null sfuEnabled counts as false.
     */
    fun map(userInfo: UserInfoResponse, featureList: UserFeatureList?) = UserInfo(
        guid = userInfo.guid,
        name = userInfo.name ?: "",
        email = userInfo.email ?: "",
        numberFree = userInfo.numberFree,
        numberToll = userInfo.numberToll,
        presenterPIN = userInfo.presenterPIN,
        shortcutURL = userInfo.shortcutURL,
        imageURL = userInfo.imageURL,
        meetingUrl = "${AppBuildInfo.meetingBaseUrl()}/${userInfo.shortcutURL}",
        isSfuUser = userInfo.sfuEnabled ?: false,
        hasCalendarIntegration = featureList?.calendarIntegration == "enabled",
    )
}
