/*
 * Gson-mapped report of the screen share type and whether the sharer supports annotation; both may
 * be null.
 */
package annotation.signaling

import com.google.gson.annotations.SerializedName

data class AnnotationSupportsState(
        @SerializedName("screenShareType") var screenShareType: String? = null,
        @SerializedName("sharerSupportsAnnotation") var sharerSupportsAnnotation: Boolean? = null
)
