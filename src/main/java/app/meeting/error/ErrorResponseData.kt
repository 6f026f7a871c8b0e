package app.meeting.error

import com.google.gson.annotations.SerializedName as b_2

/**
 * JSON error payload; each property is bound to the field named in its b_2 annotation. launchApp
 * is non-nullable.
 */
data class ErrorResponseData(@b_2("name") val name: String?,
                             @b_2("logo") private val logo: String?,
                             @b_2("resellerId") private val resellerId: Int?,
                             @b_2("resellerName") private val resellerName: String?,
                             @b_2("supportURL") private val supportURL: String?,
                             @b_2("launchApp") private val launchApp: Boolean)
