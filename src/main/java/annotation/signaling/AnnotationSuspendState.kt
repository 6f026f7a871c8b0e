package annotation.signaling

import com.google.gson.annotations.SerializedName as JsonField

/**
 * Suspension and sharer support arrive together; either may be absent and read as null.
 */
data class AnnotationSuspendState(
        @JsonField("suspended") var suspended: Boolean? = null,
        @JsonField("sharerSupportsAnnotation") var sharerSupportsAnnotation: Boolean? = null
)
