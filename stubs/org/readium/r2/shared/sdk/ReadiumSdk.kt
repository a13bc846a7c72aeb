// Stand-in for the reader toolkit's SDK entry (not served): keeps the application context that
// the toolkit's parts are set up with.
package org.readium.r2.shared.sdk

import android.content.Context

object ReadiumSdk {
    var context: Context? = null
        private set

    fun init(context: Context) {
        this.context = context.applicationContext
    }
}
