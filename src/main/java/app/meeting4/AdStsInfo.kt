/*
 * Gson model holding one optional flag read from the useAdSts key.
 */
package app.meeting4

import com.google.gson.annotations.SerializedName

internal data class AdStsInfo(@SerializedName("useAdSts") val useAdSts: Boolean?)
