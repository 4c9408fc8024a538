package com.yy.myuko.feature.videoplayer.prefetch

// Keeps only host and path: scheme, user info, query and fragment are dropped.
internal fun urlHostAndPathForLog(url: String): String {
    val withoutFragment = url.substringBefore('#')
    val withoutQuery = withoutFragment.substringBefore('?')
    val startIndex = withoutQuery.substringAfter("://", withoutQuery)
    val hostAndPort = startIndex.substringBefore('/')
    val host = hostAndPort.substringAfterLast('@')
    return host + startIndex.removePrefix(hostAndPort)
}
