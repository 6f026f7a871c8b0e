/*
 * Mutable Gson model for one chat entry. Every serialized field is nullable and defaults to null.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

/**
 * JSON keys id and name map to attendantId and attendantName. isUserMessage has no annotation, so
 * Gson maps it by its field name. It defaults to false when built in code.
 */
data class ChatMessage(
    @SerializedName("email") var email: String? = null,
    //chat data elements
    @SerializedName("id") var attendantId: Long? = null,
    @SerializedName("imageURL") var imageUrl: String? = null,
    @SerializedName("message") var message: String? = null,
    @SerializedName("name") var attendantName: String? = null,
    @SerializedName("time") var time: Long? = null,
    @SerializedName("notification") var isNotification: Boolean? = null,
    @SerializedName("senderSupportsPrivateBralaNo") var senderSupportsPrivateBralaNo: Boolean? = null,
    @SerializedName("respondId") var respondId: Long? = null,
    @SerializedName("respondantName") var respondantName: String? = null,

    // whether the message is sent from local user
    var isUserMessage: Boolean = false
)
