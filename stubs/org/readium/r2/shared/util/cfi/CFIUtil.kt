// Stand-in for the Readium fork's CFIUtil (not served): only the member the native codec calls.
package org.readium.r2.shared.util.cfi

object CFIUtil {
    /** The complete CFI from its package (spine) path and its in-document part. */
    fun completeCfi(packagePath: String, partialCfi: String): String = "epubcfi($packagePath!$partialCfi)"
}
