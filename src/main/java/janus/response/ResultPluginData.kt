package janus.response

import com.google.gson.annotations.SerializedName

/**
 * Plugin part of a janus response, read from the {@code plugindata} key.
 */
data class ResultPluginData<T>(
    @SerializedName("plugin")
    var plugin: String,
    @SerializedName("data")
    var data: T?
)
