package app.meeting4

import com.google.gson.annotations.SerializedName as JsonField

/**
 * User info POJO
 */
data class UserInfo(
    @JsonField("guid") val guid: String?,
    @JsonField("name") val name: String?,
    @JsonField("email") val email: String?,
    @JsonField("phoneConfUser") private val phoneConfUser: Long?,
    @JsonField("phoneConfCompanyID") private val phoneConfCompanyID: Long?,
    @JsonField("analyticsUserKey") private val analyticsUserKey: Long?,
    @JsonField("numberFree") val numberFree: String?,
    @JsonField("numberToll") val numberToll: String?,
    @JsonField("presenterPIN") val presenterPIN: String?,
    @JsonField("attendeePIN") private val attendeePIN: String?,
    @JsonField("shortcutURL") val shortcutURL: String?,
    @JsonField("imageURL") val imageURL: String?,
    @JsonField("extended") private val extended: ExtendedUserInfo?,
    @JsonField("sfuEnabled") val sfuEnabled: Boolean?
) {

    /**
     * Both fields are private, so plan name and price reach nobody outside this class beyond
     * equals, hashCode and toString.
     */
    data class ExtendedUserInfo(
        @JsonField("subscriptionPlanName") private val subscriptionPlanName: String?,
        @JsonField("subscriptionPrice") private val subscriptionPrice: Double?
    )

}
