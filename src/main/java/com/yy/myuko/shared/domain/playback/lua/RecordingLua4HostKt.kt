/*
 * Extracts a non-blank host from a URL that has a scheme; it returns null when parsing fails.
 */
@file:JvmName("RecordingLua4HostKt")

package com.yy.myuko.shared.domain.playback.lua

import io.ktor.http.Url

internal fun hostOrNull(url: String): String? = if (!url.contains("://")) {
    null
} else {
    runCatching { Url(url).host }.getOrNull()?.takeIf { it.isNotBlank() }
}
