/*
 * Gson-parsed update check result; the raw type string stays private behind isMandatory.
 */
package app.meeting4

import com.google.gson.annotations.SerializedName

/**
 * POJO for app update info
 */
data class UpdateInfo(
    @SerializedName("updateAvailable") val updateAvailable: Boolean,
    @SerializedName("type") private val type: String?
) {

    /**
     * Exact, case-sensitive match; a null type gives false.
     */
    val isMandatory: Boolean
        get() = type == "mandatory"

}
