package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Chat entry where every wire field is nullable and mutable; "id" maps to attendantId, "name" to
 * attendantName. isUserMessage has no wire name, so it keeps false unless set locally.
 */
data class ChatMessage(
    @b_2("email") var email: String? = null,
    //chat data elements
    @b_2("id") var attendantId: Long? = null,
    @b_2("imageURL") var imageUrl: String? = null,
    @b_2("message") var message: String? = null,
    @b_2("name") var attendantName: String? = null,
    @b_2("time") var time: Long? = null,
    @b_2("notification") var isNotification: Boolean? = null,
    @b_2("senderSupportsPrivateBralaNo") var senderSupportsPrivateBralaNo: Boolean? = null,
    @b_2("respondId") var respondId: Long? = null,
    @b_2("respondantName") var respondantName: String? = null,

    // whether the message is sent from local user
    var isUserMessage: Boolean = false
)
