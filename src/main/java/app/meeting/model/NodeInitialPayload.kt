/*
 * Gson model of the first payload from the node server: phone info, ICE servers, SFU data, feature
 * flags and end-to-end encryption limits. Only phoneInfo is required, and every other field
 * defaults to null. equals and hashCode are written out so that the ICE server array compares by
 * content.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

data class NodeInitialPayload constructor(
    @SerializedName("phoneInfo")
    var phoneInfo: PhoneInfo,
    @SerializedName("iceServers")
    var iceServers: Array<IceServer>? = null,
    @SerializedName("sfuPayload")
    var sfuPayload: SfuPayload? = null,
    @SerializedName("gravatarImgURL")
    var imgUrl: String? = null,
    @SerializedName("attendeeLoginUrl")
    var attendeeLoginUrl: String? = null,
    @SerializedName("featureList")
    var featureList: FeatureList? = null,
    @SerializedName("msgflowService")
    var msgflowService: MsgFlowData? = null,
    @SerializedName("meetingReactionsOn")
    var meetingReactionsOn: Boolean? = null,
    @SerializedName("meetingPrivateChatEnabled")
    var meetingPrivateChatEnabled: Boolean? = null,
    @SerializedName("denoiseSettingValue")
    var denoiseSettingValue: String? = null,
    @SerializedName("e2eeMaxUsers")
    var e2eeMaxUsers: Int? = null,
    @SerializedName("e2eeAvailable")
    var e2eeAvailable: Boolean? = null
) {
    /**
     * A data class compares array properties by reference, so this override keeps two payloads
     * with identical ICE server lists equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as NodeInitialPayload
        if (phoneInfo != other.phoneInfo) return false
        // contentEquals accepts nulls: two null arrays are equal, and null against an empty array
        // is not.
        if (!iceServers.contentEquals(other.iceServers)) return false
        if (sfuPayload != other.sfuPayload) return false
        if (imgUrl != other.imgUrl) return false
        if (attendeeLoginUrl != other.attendeeLoginUrl) return false
        if (featureList != other.featureList) return false
        if (msgflowService != other.msgflowService) return false
        if (meetingReactionsOn != other.meetingReactionsOn) return false
        if (meetingPrivateChatEnabled != other.meetingPrivateChatEnabled) return false
        if (denoiseSettingValue != other.denoiseSettingValue) return false
        if (e2eeMaxUsers != other.e2eeMaxUsers) return false
        if (e2eeAvailable != other.e2eeAvailable) return false
        return true
    }

    /**
     * Must cover the same fields as equals. When adding a field, update both, or equal payloads
     * could hash differently.
     */
    override fun hashCode(): Int {
        var result = phoneInfo.hashCode()
        // contentHashCode returns 0 for a null array, so it hashes the same way as the other null
        // fields.
        result = 31 * result + iceServers.contentHashCode()
        result = 31 * result + (sfuPayload?.hashCode() ?: 0)
        result = 31 * result + (imgUrl?.hashCode() ?: 0)
        result = 31 * result + (attendeeLoginUrl?.hashCode() ?: 0)
        result = 31 * result + (featureList?.hashCode() ?: 0)
        result = 31 * result + (msgflowService?.hashCode() ?: 0)
        result = 31 * result + (meetingReactionsOn?.hashCode() ?: 0)
        result = 31 * result + (meetingPrivateChatEnabled?.hashCode() ?: 0)
        result = 31 * result + (denoiseSettingValue?.hashCode() ?: 0)
        result = 31 * result + (e2eeMaxUsers?.hashCode() ?: 0)
        result = 31 * result + (e2eeAvailable?.hashCode() ?: 0)
        return result
    }
}
