/*
 * Decides by header name whether a header carries credentials and builds its masked display value.
 * mask consults isSensitive first; then cookie headers are hidden whole, authorization headers
 * keep their scheme word, and other matches keep a short prefix.
 */
package com.yy.myuko.component.ktor

/**
 * 按 header 名识别需要在日志输出前打码的敏感头。调整规则只改这里。
 */
public object SensitiveHeaders {
    // 整头都是凭据，固定按敏感处理：Authorization、Proxy-Authorization、Cookie、Set-Cookie。
    private val AUTHORIZATION_NAMES: Set<String> = setOf("authorization", "proxy-authorization")
    private val COOKIE_NAMES: Set<String> = setOf("cookie", "set-cookie")

    // 名称中出现这些片段也按敏感处理，兼容自定义鉴权头（x-auth-token、X-File-Token 等）。
    private val NAME_FRAGMENTS: List<String> = listOf("token", "sign")

    public fun isSensitive(name: String): Boolean {
        val lower = name.lowercase()
        return lower in AUTHORIZATION_NAMES ||
            lower in COOKIE_NAMES ||
            NAME_FRAGMENTS.any { lower.contains(it) }
    }

    /** 返回该头值脱敏后的展示形式；非敏感头原样返回。鉴权头保留类型前缀（如 Bearer）。 */
    public fun mask(name: String, value: String): String {
        if (!isSensitive(name)) return value
        val lower = name.lowercase()
        if (lower in COOKIE_NAMES) return MASK
        if (lower in AUTHORIZATION_NAMES) {
            // Only the first space splits the scheme from the credential, so "Bearer abcdefghij"
            // becomes "Bearer abcd***".
            val separator = value.indexOf(' ')
            if (separator < 0) return maskCredential(value)
            return value.substring(0, separator) + " " + maskCredential(value.substring(separator + 1).trim())
        }
        return maskCredential(value)
    }

    private fun maskCredential(credential: String): String {
        // Values of eight characters or fewer reveal nothing; a 9-character value shows its first
        // 4 characters plus ***.
        if (credential.length <= 8) return MASK
        return credential.take(4) + MASK
    }

    private const val MASK: String = "***"
}
