/*
 * Four lifecycle entry points, each taking a Context and doing nothing.
 */
package app.readbook

import android.content.Context

/**
 * app 层启动钩子占位，目前均为空实现。
 */
internal object ReaderStartupHooks {

    fun onBootstrap(context: Context) {

    }

    fun onWarmUp(context: Context) {

    }

    fun onIdle(context: Context) {

    }

    fun onShutdown(context: Context) {

    }
}
