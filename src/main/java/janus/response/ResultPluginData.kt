package janus.response

import com.google.gson.annotations.SerializedName as b_2

/**
 * Plugin part of a janus response, read from the {@code plugindata} key.
 */
data class ResultPluginData<T>(
    @b_2("plugin")
    var plugin: String,
    @b_2("data")
    var data: T?
)
