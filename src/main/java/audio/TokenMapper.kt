package audio

import credentials.AccessTokenHolder
import net.evvotec.anymeeting.AppBuildInfo
import app.meeting4.AccessToken
import app.meeting4.UserFeatureList
import response.UserInfoResponse
import app.auth.Token
import session.UserInfo

class TokenMapper {

    /**
     * The idToken and authToken fields take accessToken and idToken respectively.
     */
    fun toAuthToken(tokenType: String, token: AccessToken): AccessTokenHolder {
        val expires = adjustExpiry(token.expiresIn)

        return AccessTokenHolder(
            tokenType = tokenType,
            idToken = token.accessToken,
            refreshToken = token.refreshToken,
            authToken = token.idToken,
            expiresUtc = expires ?: 0,
        )
    }

    fun toAuthSession(tokenType: String, token: AccessToken): Token {
        val expires = adjustExpiry(token.expiresIn)

        return Token(
            tokenType = tokenType,
            idToken = token.accessToken,
            refreshToken = token.refreshToken,
            authToken = token.idToken,
            expiresUtc = expires ?: 0,
        )
    }

    fun toSettings(userInfo: UserInfoResponse?, userFeature: UserFeatureList?) =
        userInfo?.let {
            UserInfo(
                guid = it.guid,
                name = it.name,
                email = it.email,
                numberFree = it.numberFree,
                numberToll = it.numberToll,
                presenterPin = it.presenterPIN,
                shortcutUrl = it.shortcutURL,
                avatarUrl = it.imageURL,
                meetingUrl = "${AppBuildInfo.meetingBaseUrl()}/${it.shortcutURL}",
                sfuEnabled = it.sfuEnabled ?: false,
                calendarEnabled = userFeature?.calendarIntegration == "enabled",
            )

        }

    /**
     * Null expiry gives null, which callers turn into 0.
     */
    private fun adjustExpiry(value: Long?) = value
        ?.let {
            // Tokens lasting over 10 minutes expire 5 minutes early; e.g. 3600 s becomes 3300 s,
            // then now + 3,300,000 ms. Shorter ones are kept whole.
            if (value > 10 * 60L) value - 5 * 60L else value // remove 5 minutes from token expiry
        }
        ?.times(1000L) // seconds to milliseconds
        ?.plus(System.currentTimeMillis()) // convert to abs utc timestamp
}
