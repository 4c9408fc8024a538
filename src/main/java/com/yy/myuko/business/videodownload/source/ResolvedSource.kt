/*
 * Pairs a URL with the headers, cookies and optional metadata resolved for it.
 */
package com.yy.myuko.business.videodownload.source

data class ResolvedSource(
    val url: String,
    val headers: Map<String, String>,
    val cookies: Map<String, String> = emptyMap(),
    val metadata: SourceMetadata? = null,
    val serverProtocolMatched: Boolean? = null
)
