// Stand-in for Firebase Storage (not served; no Firebase project here): a bucket in a folder under java.io.tmpdir.
package com.google.firebase.storage

import java.io.File

class FirebaseStorage private constructor(internal val root: File) {
    val reference: StorageReference
        get() = StorageReference(this, "")

    companion object {
        private val instance = FirebaseStorage(File(System.getProperty("java.io.tmpdir"), "firebase-storage"))

        // Needs no FirebaseApp here; the real getInstance throws IllegalStateException when no
        // default FirebaseApp exists.
        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}
