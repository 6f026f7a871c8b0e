// Stand-in for Firebase Storage's exception: carries one of the ERROR_* codes.
package com.google.firebase.storage

import com.google.firebase.FirebaseException

class StorageException internal constructor(val errorCode: Int, message: String, cause: Throwable? = null) :
    FirebaseException(message) {

    init {
        cause?.let { initCause(it) }
    }

    companion object {
        /**
         * Only four codes exist here; the real class also has others, such as ERROR_CANCELED and
         * ERROR_NOT_AUTHORIZED.
         */
        const val ERROR_UNKNOWN = -13000
        const val ERROR_OBJECT_NOT_FOUND = -13010
        const val ERROR_RETRY_LIMIT_EXCEEDED = -13030
        const val ERROR_INVALID_CHECKSUM = -13031
    }
}
