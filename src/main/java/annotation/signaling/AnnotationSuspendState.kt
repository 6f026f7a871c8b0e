/*
 * Gson-mapped annotation suspend flag plus a sharer support flag; each stays null when its key is
 * absent.
 */
package annotation.signaling

import com.google.gson.annotations.SerializedName

data class AnnotationSuspendState(
        @SerializedName("suspended") var suspended: Boolean? = null,
        @SerializedName("sharerSupportsAnnotation") var sharerSupportsAnnotation: Boolean? = null
)
