/*
 * Resolves a playlist URI reference against the playlist's own URL, throwing
 * IllegalArgumentException when either fails lenient parsing. References with no scheme, authority
 * or path only replace the query and fragment. Opaque URIs use java.net.URI.resolve. Hierarchical
 * ones are merged by hand so that empty path segments survive, then have dot segments removed.
 */
package com.yy.myuko.feature.cast.proxy

import com.yy.myuko.core.platform.lenientUriOrNull
import java.net.URI

internal fun resolveUriReference(baseUrl: String, reference: String): String {
    val baseUri = requireNotNull(lenientUriOrNull(baseUrl)) { "无效的清单地址: $baseUrl" }
    val referenceUri = requireNotNull(lenientUriOrNull(reference)) { "无效的清单 URI 引用: $reference" }

    // This covers references such as "?x", "#f" or an empty string.
    if (referenceUri.scheme == null &&
        referenceUri.rawAuthority == null &&
        referenceUri.rawPath.isEmpty()
    ) {
        return resolveEmptyPathReference(baseUri, referenceUri)
    }
    if (baseUri.isOpaque || referenceUri.isOpaque) {
        return baseUri.resolve(referenceUri).toASCIIString()
    }
    return URI(mergeKeepingEmptySegments(baseUri, referenceUri)).toASCIIString()
}

/**
 * 分层 URI 引用合并：不使用 java.net.URI 的相对解析，保留路径中的空段。
 */
private fun mergeKeepingEmptySegments(baseUri: URI, referenceUri: URI): String {
    // A reference with a scheme or authority keeps its own path. A relative path with a leading
    // slash replaces the base path. Any other relative path goes after the base path's last slash,
    // so base /a/b.m3u8 with c.ts gives /a/c.ts.
    val relative = referenceUri.scheme == null && referenceUri.rawAuthority == null
    val rawPath = when {
        relative.not() -> referenceUri.rawPath ?: ""
        referenceUri.rawPath.orEmpty().startsWith('/') -> referenceUri.rawPath
        else -> baseUri.rawPath.orEmpty().substringBeforeLast('/', missingDelimiterValue = "") +
            '/' +
            referenceUri.rawPath.orEmpty()
    }
    return buildString {
        val scheme = referenceUri.scheme ?: baseUri.scheme
        if (scheme != null) append(scheme).append(':')
        val authority = if (relative) baseUri.rawAuthority else referenceUri.rawAuthority
        if (authority != null) append("//").append(authority)
        append(removeDotSegments(rawPath))
        // Query and fragment come only from the reference, so the base query is dropped here.
        referenceUri.rawQuery?.let { append('?').append(it) }
        referenceUri.rawFragment?.let { append('#').append(it) }
    }
}

/**
 * 按 "/" 分段处理：当前目录 "." 舍弃，上一级 ".." 弹出前一段；二者位于最后一段时补空串，
 * 使结果保留结尾的 "/"（如 /a/b/c/.. → /a/b/）；其余段原样压入。
 */
internal fun removeDotSegments(path: String): String {
    val absolute = path.startsWith('/')
    // "/a//b" splits into a, an empty segment and b, and the empty one is pushed as is.
    val segments = path.split('/').let { if (absolute) it.drop(1) else it }
    val output = ArrayDeque<String>()
    segments.forEachIndexed { index, segment ->
        val isTrailingBoundary = index == segments.lastIndex
        when (segment) {
            "." -> if (isTrailingBoundary) output.addLast("")
            ".." -> {
                // A ".." with nothing left to pop is ignored, so "/../a" becomes "/a".
                output.removeLastOrNull()
                if (isTrailingBoundary) output.addLast("")
            }
            else -> output.addLast(segment)
        }
    }
    return buildString {
        if (absolute) append('/')
        append(output.joinToString("/"))
    }
}

private fun resolveEmptyPathReference(baseUri: URI, referenceUri: URI): String {
    // The base fragment is never kept, and the base query returns only when the reference has
    // none.
    val base = baseUri.toASCIIString().substringBefore('#').substringBefore('?')
    return buildString {
        append(base)
        when {
            referenceUri.rawQuery != null -> append('?').append(referenceUri.rawQuery)
            baseUri.rawQuery != null -> append('?').append(baseUri.rawQuery)
        }
        referenceUri.rawFragment?.let { append('#').append(it) }
    }
}
