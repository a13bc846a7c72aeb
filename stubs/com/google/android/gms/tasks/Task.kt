// Stand-in for Play services' Task (com.google.android.gms:play-services-tasks), which needs Play
// services' basement classes that this host does not rebuild: a task that is already complete.
package com.google.android.gms.tasks

/** Called once the task completes, with the task itself. */
fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

/** A finished task: it succeeded with [result] or failed with [exception]. */
class Task<T> private constructor(private val value: T?, val exception: Exception?) {

    val isSuccessful: Boolean get() = exception == null

    /** The result; throws for a failed task, as Play services does. */
    val result: T
        get() {
            exception?.let { throw RuntimeException(it) }
            @Suppress("UNCHECKED_CAST")
            return value as T
        }

    /** The task is complete already, so [listener] runs at once. */
    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }

    companion object {
        fun <T> forResult(value: T): Task<T> = Task(value, null)

        fun <T> forException(exception: Exception): Task<T> = Task(null, exception)
    }
}
