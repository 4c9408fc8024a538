package com.yy.myuko.shared.domain.cast

/** The online source a local cast falls back to: its URL and request headers. */
data class CastOnlineMedia(
    val url: String,
    val headers: Map<String, String> = emptyMap(),
) {
    /** Prints neither url nor header values. */
    override fun toString(): String = "CastOnlineMedia(headerCount=${headers.size})"
}
