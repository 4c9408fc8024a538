package com.yy.myuko.component.ktor.addressing

import io.ktor.http.Url

/** Host of a Location header value; null when absent, relative or unparseable. */
fun locationHostOf(location: String?): String? {
    if (location.isNullOrBlank()) return null
    val url = runCatching { Url(location.trim()) }.getOrNull() ?: return null
    return url.host.takeIf { it.isNotEmpty() && location.contains("://") }
}
