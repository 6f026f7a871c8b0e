/*
 * Mutable emoji entry whose fields Gson fills from the JSON keys emoji and shortname.
 */
package app.chat

import com.google.gson.annotations.SerializedName

data class Emoji(@field:SerializedName("emoji") var emoji: String, @field:SerializedName("shortname") var shortName: String)
