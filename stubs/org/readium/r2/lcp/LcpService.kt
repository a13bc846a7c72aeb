// Stand-in for the Readium LCP library (DRM, native liblcp, not served): the service cannot be
// made, as when liblcp is missing, so protected books do not open.
package org.readium.r2.lcp

import android.content.Context
import org.readium.r2.lcp.auth.LcpDialogAuthentication
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.asset.AssetRetriever
import protection.ContentProtection

interface LcpService {
    fun contentProtection(authentication: LcpDialogAuthentication): ContentProtection

    companion object {
        /** Null: there is no LCP library here. */
        operator fun invoke(context: Context, assetRetriever: AssetRetriever): LcpService? = null
    }
}

sealed class LcpError(override val message: String, override val cause: Error? = null) : Error {
    class Unknown(cause: Error?) : LcpError("LCP: ${cause?.message}", cause)
}
