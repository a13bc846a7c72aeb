package com.solviria.mid.mediaprocessor

import android.content.Context

/** The media processor of the clone flow's samples; set up once with the app's context. */
object LiTrMediaProcessor {
    var appContext: Context? = null
        private set

    fun init(context: Context) {
        appContext = context.applicationContext
    }
}
