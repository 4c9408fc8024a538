/*
 * Filters notice iframe sources, returning the trimmed input when it passes and an empty string
 * otherwise.
 */
package com.yy.myuko.shared.domain.notice.html

import java.net.URI

/** 公告 iframe 的 src 过滤：只放行带主机名、无用户信息的 https 地址，其余返回空串。 */
internal object TrustedNoticeIframeSrcInterceptor {
    fun intercept(src: String): String {
        val trimmed = src.trim()
        // Input that java.net.URI cannot parse gives an empty string.
        val uri = runCatching { URI(trimmed) }.getOrNull() ?: return ""
        // The scheme test ignores case, so HTTPS passes. A null scheme or host in a relative URI
        // fails the test instead of throwing.
        val trusted = uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank() && uri.userInfo == null
        return if (trusted) trimmed else ""
    }
}
