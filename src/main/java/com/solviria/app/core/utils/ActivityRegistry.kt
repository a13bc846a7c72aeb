package com.solviria.app.core.utils

import android.app.Activity
import java.lang.ref.WeakReference

/** The app's live activities, oldest first. */
object ActivityRegistry {
    private val activities = mutableListOf<WeakReference<Activity>>()

    @Synchronized
    fun register(activity: Activity) {
        activities.add(WeakReference(activity))
    }

    @Synchronized
    fun unregister(activity: Activity) {
        activities.removeAll { it.get() == null || it.get() === activity }
    }

    /** The most recently registered live activity. */
    val currentActivity: Activity?
        @Synchronized get() = activities.lastOrNull { it.get()?.isFinishing == false }?.get()

    /** Finishes every live activity of the given classes. */
    @Synchronized
    fun finishActivities(vararg classes: Class<out Activity>) {
        activities.mapNotNull { it.get() }.filter { it.javaClass in classes }.forEach { it.finish() }
    }

    /** The activity on top, as [currentActivity]. */
    fun topActivity(): Activity? = currentActivity

    fun getTopActivity(): Activity? = currentActivity
    /** [currentActivity], as a call. */
    @JvmName("currentActivityOf")
    fun getCurrentActivity(): Activity? = currentActivity
    /** [currentActivity], as a call. */
    fun currentActivity(): Activity? = currentActivity
}
