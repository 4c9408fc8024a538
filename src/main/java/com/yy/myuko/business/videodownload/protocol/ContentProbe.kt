/*
 * Carries what probing a URL found; the HLS handler checks its head bytes and final URL.
 */
package com.yy.myuko.business.videodownload.protocol

data class ContentProbe(
    val url: String,
    val headers: Map<String, String>,
    val headBytes: ByteArray,
    val contentType: String?,
    val contentLength: Long?,
    val finalUrl: String,
    val etag: String?,
    val lastModified: String?,
)
