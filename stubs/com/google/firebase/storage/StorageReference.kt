// Stand-in for a Firebase Storage reference: names the file at the same path under the local bucket folder.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.IOException

class StorageReference internal constructor(private val storage: FirebaseStorage, private val path: String) {
    private val file: File
        get() = File(storage.root, path)

    /** Joins the paths; empty, "." and ".." segments are dropped ("a//b/../" is "a/b"), so none leaves the bucket. */
    fun child(pathString: String): StorageReference {
        val segments = "$path/$pathString".split('/').filter { it.isNotEmpty() && it != "." && it != ".." }
        return StorageReference(storage, segments.joinToString("/"))
    }

    /** Fails with ERROR_OBJECT_NOT_FOUND when nothing was uploaded here. */
    val metadata: Task<StorageMetadata>
        get() = file.let {
            if (it.isFile) {
                Tasks.forResult(StorageMetadata(path, it.length(), it.lastModified()))
            } else {
                val error = StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "No object at $path")
                Tasks.forException(error)
            }
        }

    /** Copies a file: Uri into place before returning, so the task is already complete. */
    fun putFile(uri: Uri): UploadTask {
        val result = try {
            // The real putFile also uploads content: Uris; here any scheme other than file or none
            // fails with ERROR_UNKNOWN.
            val source = uri.takeIf { it.scheme == null || it.scheme == "file" }?.path?.let(::File)
                ?: throw IOException("Only file: Uris can be uploaded here: $uri")
            val target = file
            target.parentFile?.mkdirs()
            source.copyTo(target, overwrite = true)
            Tasks.forResult(UploadTask.TaskSnapshot(StorageMetadata(path, target.length(), target.lastModified())))
        } catch (e: IOException) {
            Tasks.forException(StorageException(StorageException.ERROR_UNKNOWN, "Upload to $path failed", e))
        }
        return UploadTask(result)
    }
}
