// Stand-in for the reader toolkit's SDK entry (not served): keeps the application context that
// the toolkit's parts are set up with.
package org.readium.r2.shared.sdk

import android.content.Context
import androidx.room.Room
import com.solviria.data.db.ReadinDatabase

object ReadiumSdk {
    var context: Context? = null
        private set

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    /** The toolkit's own store (the PDF OCR cache), one for all users, opened on first use. */
    val database: ReadinDatabase by lazy {
        Room.databaseBuilder(checkNotNull(context) { "ReadiumSdk.init first" }, ReadinDatabase::class.java, "readium_sdk.db")
            .fallbackToDestructiveMigration(true)
            .build()
    }
}
