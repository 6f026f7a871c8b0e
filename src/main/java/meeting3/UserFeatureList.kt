/*
 * Gson model holding the user's calendarIntegration value, null when the key is absent.
 */
package meeting3

import com.google.gson.annotations.SerializedName

data class UserFeatureList(
    @SerializedName("calendarIntegration")
    val calendarIntegration: String?,
)
