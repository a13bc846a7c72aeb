// Stand-in for the Readium LCP library's passphrase dialog (not served); see LcpService.
package org.readium.r2.lcp.auth

class LcpDialogAuthentication
