/*
 * Holds a user profile that Gson fills from JSON keys named in each annotation. Every property is
 * nullable, so absent keys simply stay null. Private properties have no getter outside the class
 * but still count in the data-class equals, hashCode and toString.
 */
package app.meeting4

import com.google.gson.annotations.SerializedName

/**
 * User info POJO
 */
data class UserInfo(
    @SerializedName("guid") val guid: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("phoneConfUser") private val phoneConfUser: Long?,
    @SerializedName("phoneConfCompanyID") private val phoneConfCompanyID: Long?,
    @SerializedName("analyticsUserKey") private val analyticsUserKey: Long?,
    @SerializedName("numberFree") val numberFree: String?,
    @SerializedName("numberToll") val numberToll: String?,
    @SerializedName("presenterPIN") val presenterPIN: String?,
    @SerializedName("attendeePIN") private val attendeePIN: String?,
    @SerializedName("shortcutURL") val shortcutURL: String?,
    @SerializedName("imageURL") val imageURL: String?,
    @SerializedName("extended") private val extended: ExtendedUserInfo?,
    @SerializedName("sfuEnabled") val sfuEnabled: Boolean?
) {

    /**
     * Nested object read from the "extended" key; both fields are private, so only equality and
     * toString expose them.
     */
    data class ExtendedUserInfo(
        @SerializedName("subscriptionPlanName") private val subscriptionPlanName: String?,
        @SerializedName("subscriptionPrice") private val subscriptionPrice: Double?
    )

}
