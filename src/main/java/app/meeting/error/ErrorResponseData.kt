package app.meeting.error

import com.google.gson.annotations.SerializedName

/**
 * JSON error payload; each property is bound to the field named in its SerializedName annotation. launchApp
 * is non-nullable.
 */
data class ErrorResponseData(@SerializedName("name") val name: String?,
                             @SerializedName("logo") private val logo: String?,
                             @SerializedName("resellerId") private val resellerId: Int?,
                             @SerializedName("resellerName") private val resellerName: String?,
                             @SerializedName("supportURL") private val supportURL: String?,
                             @SerializedName("launchApp") private val launchApp: Boolean)
