package annotation.signaling

import com.google.gson.annotations.SerializedName as JsonField

/**
 * Nullable flags let an absent key be told apart from an explicit false.
 */
data class AnnotationSupportsState(
        @JsonField("screenShareType") var screenShareType: String? = null,
        @JsonField("sharerSupportsAnnotation") var sharerSupportsAnnotation: Boolean? = null
)
