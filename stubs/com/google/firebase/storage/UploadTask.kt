// Stand-in for Firebase Storage's upload task: completes with a snapshot holding the uploaded file's metadata.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task

class UploadTask internal constructor(task: Task<TaskSnapshot>) : StorageTask<UploadTask.TaskSnapshot>(task) {
    /**
     * Holds only the metadata, unlike Firebase's snapshot, which also has byte counts.
     */
    class TaskSnapshot internal constructor(val metadata: StorageMetadata)
}
