/*
 * Gson model of a user's account data; every field is nullable because Gson leaves fields for
 * missing JSON keys null, and the nested extended object carries the subscription details.
 */
package meeting3

import com.google.gson.annotations.SerializedName

/**
 * Contains information about the user.
 */
data class UserInfo(
    @SerializedName("guid")
    val guid: String?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("email")
    val email: String?,
    @SerializedName("phoneConfUser")
    val phoneConfUser: Long?,
    @SerializedName("phoneConfCompanyID")
    val phoneConfCompanyID: Long?,
    @SerializedName("analyticsUserKey")
    val analyticsUserKey: Long?,
    @SerializedName("numberFree")
    val numberFree: String?,
    @SerializedName("numberToll")
    val numberToll: String?,
    @SerializedName("presenterPIN")
    val presenterPIN: String?,
    @SerializedName("attendeePIN")
    val attendeePIN: String?,
    @SerializedName("shortcutURL")
    val shortcutURL: String?,
    @SerializedName("imageURL")
    val imageURL: String?,
    @SerializedName("extended")
    val extended : ExtendedUserInfo?,
    @SerializedName("sfuEnabled")
    val sfuEnabled : Boolean?
) {

    /**
     * Subscription details read from the "extended" JSON object; both values stay null when that
     * object or its keys are missing, so callers must check them before use.
     */
    data class ExtendedUserInfo(
        @SerializedName("subscriptionPlanName")
        val subscriptionPlanName : String?,
        @SerializedName("subscriptionPrice")
        val subscriptionPrice : Double?
    )
}
