package com.solviria.app.reader.page

import android.net.Uri
import com.solviria.app.reader.OpenConfig

/** A request to open the book at [uri] with [config]. */
data class OpenBookRequest(val uri: Uri, val config: OpenConfig?)
