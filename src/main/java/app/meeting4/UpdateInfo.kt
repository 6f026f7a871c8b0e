package app.meeting4

import com.google.gson.annotations.SerializedName as JsonField

/**
 * POJO for app update info
 */
data class UpdateInfo(
    @JsonField("updateAvailable") val updateAvailable: Boolean,
    @JsonField("type") private val type: String?
) {

    /**
     * Only the exact string "mandatory" counts; a null or any other type means optional.
     */
    val isMandatory: Boolean
        get() = type == "mandatory"

}
