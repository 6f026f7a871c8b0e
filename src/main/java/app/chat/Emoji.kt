package app.chat

import com.google.gson.annotations.SerializedName as JsonField

/**
 * The annotations bind each property to its JSON key; shortName reads from "shortname".
 */
data class Emoji(@field:JsonField("emoji") var emoji: String, @field:JsonField("shortname") var shortName: String)
