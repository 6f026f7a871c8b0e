/*
 * Converts API access tokens into stored holders and session tokens, copies fields between those
 * two forms, and builds user settings from user info. The API gives a token lifetime in seconds,
 * which is turned into an absolute epoch-millisecond expiry with a safety margin.
 */
package audio

import auth.AccessTokenHolder
import net.evvotec.anymeeting.AppBuildInfo
import app.meeting4.AccessToken
import app.meeting4.UserFeatureList
import app.meeting4.UserInfo as UserInfoResponse
import app.auth.Token
import app.auth.UserInfo

class TokenMapper {

    fun toAuthToken(tokenType: String, token: AccessToken): AccessTokenHolder {
        // When expiresIn is null the expire date becomes 0.
        val expires = adjustExpiry(token.expiresIn)

        return AccessTokenHolder(
            tokenType = tokenType,
            accessToken = token.accessToken,
            refreshToken = token.refreshToken,
            idToken = token.idToken,
            expireDate = expires ?: 0,
        )
    }

    /**
     * This applies the same expiry conversion as toAuthToken but produces a session Token.
     */
    fun toAuthSession(tokenType: String, token: AccessToken): Token {
        val expires = adjustExpiry(token.expiresIn)

        return Token(
            tokenType = tokenType,
            accessToken = token.accessToken,
            refreshToken = token.refreshToken,
            idToken = token.idToken,
            expireDate = expires ?: 0,
        )
    }

    /**
     * A null userInfo gives null. A missing name or email becomes an empty string and a missing
     * SFU flag becomes false. Calendar integration needs exactly "enabled" here, case-sensitive,
     * unlike the case-insensitive check in MeetingMapper.
     */
    fun toSettings(userInfo: UserInfoResponse?, userFeature: UserFeatureList?) =
        userInfo?.let {
            UserInfo(
                guid = it.guid,
                name = it.name ?: "",
                email = it.email ?: "",
                numberFree = it.numberFree,
                numberToll = it.numberToll,
                presenterPIN = it.presenterPIN,
                shortcutURL = it.shortcutURL,
                imageURL = it.imageURL,
                meetingUrl = "${AppBuildInfo.meetingBaseUrl()}/${it.shortcutURL}",
                isSfuUser = it.sfuEnabled ?: false,
                hasCalendarIntegration = userFeature?.calendarIntegration == "enabled",
            )

        }

    /** The stored form of a session token. */
    fun mapFrom(token: Token) = AccessTokenHolder(
        tokenType = token.tokenType,
        accessToken = token.accessToken,
        refreshToken = token.refreshToken,
        idToken = token.idToken,
        expireDate = token.expireDate,
    )

    /**
     * This is the reverse of mapFrom; every field, expireDate included, is copied unchanged.
     */
    fun mapTo(holder: AccessTokenHolder) = Token(
        tokenType = holder.tokenType,
        accessToken = holder.accessToken,
        refreshToken = holder.refreshToken,
        idToken = holder.idToken,
        expireDate = holder.expireDate,
    )

    /**
     * A lifetime over 600 seconds loses 300 seconds as a margin, then is converted to milliseconds
     * and added to the current time. Example: 3600 becomes 3300, so expiry is 3,300,000 ms from
     * now. A lifetime of 600 stays 600, and null stays null.
     */
    private fun adjustExpiry(value: Long?) = value
        ?.let {
            if (value > 10 * 60L) value - 5 * 60L else value // remove 5 minutes from token expiry
        }
        ?.times(1000L) // seconds to milliseconds
        ?.plus(System.currentTimeMillis()) // convert to abs utc timestamp
}
