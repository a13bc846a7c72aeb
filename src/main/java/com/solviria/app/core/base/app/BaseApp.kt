package com.solviria.app.core.base.app

import android.app.Application
import com.solviria.app.core.base.di.BaseAppContainer

/** Application base: creates the app's container once, in onCreate. */
abstract class BaseApp : Application() {

    private lateinit var container: BaseAppContainer

    protected abstract fun createAppContainer(instance: BaseApp): BaseAppContainer

    override fun onCreate() {
        super.onCreate()
        current = this
        container = createAppContainer(this)
    }

    fun getAppContainer(): BaseAppContainer = container

    companion object {
        private lateinit var current: BaseApp

        /** The running application, for callers that read it as a property. */
        @get:JvmName("instance")
        val instance: BaseApp get() = current

        fun getInstance(): BaseApp = current

        /** The application context. */
        fun getContext(): android.content.Context = current

        /** The running application (read-aloud code reads it under this name). */
        val app: BaseApp get() = current
    }
}
