/*
 * A single suspending lookup that always returns a non-null UserInfo for the given token.
 */
package auth

import user.UserInfo

/**
 * The signed-in user's profile from the server; a null token asks with the host client's own
 * authorization.
 */
interface UserInfoRepository {
    suspend fun getUserInfo(token: String?): UserInfo
}
