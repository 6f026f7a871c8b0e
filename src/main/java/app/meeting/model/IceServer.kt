/*
 * Gson-mapped ICE server entry: a required url plus a username and credential that default to null
 * when a constructor call omits them.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

data class IceServer(
        @SerializedName("url") var url: String,
        @SerializedName("username") var username: String? = null,
        @SerializedName("credential") var credential: String? = null
) {

    override fun toString(): String {
        return "IceServer(url=$url, username=$username, credential=$credential)"
    }
}
