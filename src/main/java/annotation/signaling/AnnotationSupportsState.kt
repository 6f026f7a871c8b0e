package annotation.signaling

import json.JsonField

/**
 * Nullable flags let an absent key be told apart from an explicit false.
 */
data class AnnotationSupportsState(
        @JsonField("screenShareType") var screenShareType: String? = null,
        @JsonField("sharerSupportsAnnotation") var sharerSupportsAnnotation: Boolean? = null
)
