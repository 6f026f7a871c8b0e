// Stand-in for Firebase Storage's task type: a Task that hands every call on to the task it wraps.
package com.google.firebase.storage

import android.app.Activity
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.Executor

/**
 * Unlike Firebase's StorageTask, there are no progress listeners, pause, resume or cancel here,
 * and every state comes straight from the wrapped task.
 */
abstract class StorageTask<T> internal constructor(private val task: Task<T>) : Task<T>() {
    override fun isComplete(): Boolean = task.isComplete

    override fun isSuccessful(): Boolean = task.isSuccessful

    override fun isCanceled(): Boolean = task.isCanceled

    override fun getResult(): T = task.result

    override fun <X : Throwable> getResult(exceptionType: Class<X>): T = task.getResult(exceptionType)

    override fun getException(): Exception? = task.exception

    override fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> =
        apply { task.addOnSuccessListener(listener) }

    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in T>): Task<T> =
        apply { task.addOnSuccessListener(activity, listener) }

    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in T>): Task<T> =
        apply { task.addOnSuccessListener(executor, listener) }

    override fun addOnFailureListener(listener: OnFailureListener): Task<T> =
        apply { task.addOnFailureListener(listener) }

    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener): Task<T> =
        apply { task.addOnFailureListener(activity, listener) }

    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener): Task<T> =
        apply { task.addOnFailureListener(executor, listener) }
}
