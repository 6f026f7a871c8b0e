package app.meeting4

import com.google.gson.annotations.SerializedName as b_2

/**
 * useAdSts is nullable, so an absent key stays distinct from false.
 */
internal data class AdStsInfo(@b_2("useAdSts") val useAdSts: Boolean?)
