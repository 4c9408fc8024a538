/*
 * Masks credential values of query parameters inside free log text. mask finds each ?name= or
 * &name= pair with a regex, asks isSensitive about the name, and rewrites only non-empty values.
 * isSensitive splits the name at separators and camel-case humps, then matches each lowercased
 * word exactly or by its ending.
 */
package com.yy.myuko.component.ktor

/**
 * 识别 URL query 参数中的凭据，按参数名判定并打码。
 * 补充 header 脱敏覆盖不到的请求行/URL。调整规则只改这里。
 */
public object SensitiveQueryParams {
    private const val MASK = "***"

    // 按"词"（驼峰/下划线/连字符段）精确命中的凭据词：短词不用子串匹配，避免误伤 design 这类普通参数名。
    private val NAME_WORDS: Set<String> = setOf(
        "token", "sign", "sig", "signature", "key",
        "auth", "secret", "ticket", "password", "passwd", "pwd", "session", "credential"
    )

    // 词尾判定：凭据词出现在某段末尾（appSecret→secret、user_token→token、apikey），
    // 仍不吞 designId（id 不是这些词尾）。
    private val NAME_WORD_SUFFIXES: List<String> = listOf(
        "token", "secret", "password", "passwd", "pwd",
        "signature", "sessionid", "apikey", "authkey", "accesskey", "signkey"
    )

    // 词边界切分：下划线/连字符/点分隔，或驼峰的后一段大写（appId→app|Id、KEY→KEY 整体）
    private val WORD_BOUNDARY: Regex = Regex("[_\\-.]+|(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])")

    // 命中 ?/& 后的 name=value 对，捕获分隔符、name、value，不含 # / 空白 / 引号尖括号等边界；空格断句避免吞掉后续字段
    private val QUERY_PARAM: Regex = Regex("([?&])([^=&#?\\s]+)=([^&#\\s\"'<>]*)")

    /** 把敏感 query 参数值打码（长于 8 位时保留前 4 位 + MASK）；不含 '=' 的文本原样返回。 */
    public fun mask(text: String): String {
        // Without any '=' no pair can match, so the regex pass is skipped.
        if (!text.contains('=')) return text
        return QUERY_PARAM.replace(text) { m ->
            val (sep, name, value) = m.destructured
            if (value.isNotEmpty() && isSensitive(name)) {
                "$sep$name=${maskValue(value)}"
            } else {
                m.value
            }
        }
    }

    public fun isSensitive(name: String): Boolean {
        // For example appSecret splits into app and Secret, and secret hits; designId splits into
        // design and Id, and neither matches a word or suffix.
        val words = WORD_BOUNDARY.split(name).filter { it.isNotEmpty() }
        if (words.isEmpty()) return false
        return words.any { w ->
            val lw = w.lowercase()
            lw in NAME_WORDS || NAME_WORD_SUFFIXES.any(lw::endsWith)
        }
    }

    private fun maskValue(value: String): String {
        if (value.length <= 8) return MASK
        return value.take(4) + MASK
    }
}
