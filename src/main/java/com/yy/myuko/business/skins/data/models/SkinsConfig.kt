/*
 * Detects WebP resource URLs after lowercasing the whole string, so every check is
 * case-insensitive.
 */
package com.yy.myuko.business.skins.data.models

/** True when the URL points at WebP (path suffix, or a format,webp / format=webp query parameter). */
internal fun String.isWebPResourceUrl(): Boolean {
    val u = lowercase()
    val path = u.substringBefore('?')
    // With no '?' the query is empty, so only the path suffix can match.
    val query = u.substringAfter('?', "")
    return path.endsWith(".webp") ||
        "format,webp" in query ||
        "format=webp" in query
}
