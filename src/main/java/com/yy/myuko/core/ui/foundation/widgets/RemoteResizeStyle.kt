/*
 * Each constant turns an original URL plus a tier's width and height into that CDN's resize URL.
 * remoteResizeStyleOf chooses the constant, and remoteResizedUrlsForTier calls apply once per
 * tier.
 */
package com.yy.myuko.core.ui.foundation.widgets

internal enum class RemoteResizeStyle {
    Meituan {
        override fun apply(url: String, width: Int, height: Int): String {
            val pathEnd = url.indexOfAny(charArrayOf()).takeIf { it >= 0 } ?: url.length
            val path = url.substring(0, pathEnd)
            val suffix = url.substring(pathEnd)
            return "$path@${width}${height}$suffix"
        }
    },

    AliOss {
        override fun apply(url: String, width: Int, height: Int): String {
            val fragmentStart = url.indexOf('#').takeIf { it >= 0 } ?: url.length
            val beforeFragment = url.substring(0, fragmentStart)
            // Examples: with no '?' the separator is "?"; with an existing query it is "&"; a URL
            // ending in '?' or '&' gets none. Any fragment is moved after the added parameter.
            val separator = when {
                !beforeFragment.contains('?') -> "?"
                beforeFragment.endsWith('?') || beforeFragment.endsWith('&') -> ""
                else -> "&"
            }
            val suffix = url.substring(fragmentStart)
            return "${beforeFragment}${separator}x-oss-process=image/resize,m_mfit,w_${width}${height}/format,webp$suffix"
        }
    },

    ;

    abstract fun apply(url: String, width: Int, height: Int): String
}
