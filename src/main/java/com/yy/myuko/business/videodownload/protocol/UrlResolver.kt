package com.yy.myuko.business.videodownload.protocol

/**
 * 将 [href]（流/子清单里登场的 URI——可能是绝对 URL，也可能是相对路径）
 * 解析为完整绝对 URL，相对基准为 [base]，即拉取该资源的 URL。
 *
 * 规则：
 *  - [href] 以 `http://` 或 `https://` 开头 → 原样返回（已是绝对）。
 *  - [href] 以 `/` 开头 → 以 scheme://host[:port] 为根
 *    （即 [base] 的 origin，不含路径）。
 *  - 其他情况  → 以 [base] 最近一个 `/` 为结尾的前缀（剔除 base 的最后一段）
 *    拼合，即相对父目录；[base] 无路径时以 origin 加 `/` 为前缀。
 *
 * 不解码 query/fragment，也不做任何规范化。
 */
fun resolveUrl(base: String, href: String): String {
    if (href.startsWith("http://") || href.startsWith("https://")) return href
    val schemeEnd = base.indexOf("://")
    require(schemeEnd >= 0) { "base URL must have a scheme: $base" }
    // Searching past "://" skips the scheme's slashes; -1 means base has no path.
    val firstSlashAfterHost = base.indexOf('/', schemeEnd + 3)
    val origin =
        if (firstSlashAfterHost < 0) base else base.substring(0, firstSlashAfterHost)
    if (href.startsWith("/")) return origin + href
    if (firstSlashAfterHost < 0) return "$origin/$href"
    val lastSlash = base.lastIndexOf('/')
    // Keeping the slash means a base ending in "/" is itself the parent.
    val parent = base.substring(0, lastSlash + 1)
    return parent + href
}
