/*
 * Loads the user's info and feature list over REST and maps both into a UserInfo through
 * LoginDataMapper. A null token sends both calls to the host API, while a token sends each call to
 * the main API with a Bearer authorization value.
 */
package auth2

import app.api.mapper.LoginDataMapper
import auth.UserInfoRepository
import net.evvotec.calendar.data.datasource.rest.FirebirdApi
import net.evvotec.calendar.data.datasource.rest.FirebirdHostApi
import net.evvotec.calendar.data.datasource.rest.getUserFeatureList
import net.evvotec.calendar.data.datasource.rest.getUserInfo
import user.UserInfo

class AuthRepository(
    private val api: FirebirdApi,
    private val hostApi: FirebirdHostApi,
    private val loginDataMapper: LoginDataMapper
) : UserInfoRepository {

    override suspend fun getUserInfo(token: String?): UserInfo {
        val userInfoResponse = if (token == null) {
            hostApi.getUserInfo()
        } else {
            api.getUserInfo("Bearer " + token)
        }

        // A failing feature-list call is caught and handed to the mapper as null, whereas a
        // failure while fetching the user info is not caught and reaches the caller.
        val featureList =
            try {
                (if (token == null) {
                    hostApi.getUserFeatureList()
                } else {
                    api.getUserFeatureList("Bearer " + token)
                }).data
            } catch (ex: Exception) {
                null
            }
        return loginDataMapper.map(userInfoResponse, featureList)
    }
}
