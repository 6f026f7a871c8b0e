// Stand-in for Firebase Storage metadata: path, size and time of the file in the local bucket folder.
package com.google.firebase.storage

class StorageMetadata internal constructor(val path: String, val sizeBytes: Long, val updatedTimeMillis: Long) {
    val name: String
        get() = path.substringAfterLast('/')
}
