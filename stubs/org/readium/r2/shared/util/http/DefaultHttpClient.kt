// Stand-in for the Readium toolkit's HTTP client (not served): the reader opens local files only,
// so it carries no requests; it is handed to the asset retriever and parsers as the toolkit's is.
package org.readium.r2.shared.util.http

class DefaultHttpClient
