/*
 * Turns a scanned QR string into a PcScanCode, or null when anything is off. parse strips the
 * prefix, an optional slash and any fragment, then splits the query on '&'. Each key and value
 * goes through percentDecode, which uses hexValue and buffers escaped bytes so that multi-byte
 * UTF-8 decodes as one unit. Any decode failure or missing required field makes the whole parse
 * return null.
 */
package com.yy.myuko.shared.domain.pcscan.model

object PcScanCodeParser {

    private val PREFIXES = listOf("polyvision://pc-unlock", "myuko://qr")

    /**
     * 把手机扫到的原始串解析为 [PcScanCode]。
     *
     * 识别 `polyvision://pc-unlock` 和 `myuko://qr` 两种前缀（容忍前缀后多一个 `/`），
     * 兼容尾随 `#fragment`。无法识别 scene/scanCode、串长度不合理、或任一处 percent-escape
     * 解码失败（非法编码）时返回 null（fail closed）。
     */
    fun parse(raw: String): PcScanCode? {
        val trimmed = raw.trim()
        // The length cap is checked on the trimmed string before any parsing work.
        if (trimmed.length > 1024) return null
        val prefix = PREFIXES.firstOrNull { trimmed.startsWith(it, ignoreCase = true) } ?: return null
        var rest = trimmed.substring(prefix.length)
        if (rest.startsWith("/")) rest = rest.substring(1)
        if (!rest.startsWith("?")) return null
        val query = rest.substring(1).substringBefore('#')

        val params = linkedMapOf<String, String>()
        for (pair in query.split('&')) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            // A pair with no '=' becomes a key with an empty value, so "flag" yields flag="".
            val key = percentDecode(if (eq >= 0) pair.substring(0, eq) else pair) ?: return null
            val value = percentDecode(if (eq >= 0) pair.substring(eq + 1) else "") ?: return null
            // When a key repeats, the first value is kept.
            if (!params.containsKey(key)) params[key] = value
        }

        // The value is lowercased, so scene matching ignores case; a missing scene means Login.
        val scene = when (params["scene"]?.lowercase()) {
            null, "login" -> PcScanScene.Login
            "unlock" -> PcScanScene.Unlock
            "adreward" -> PcScanScene.AdUnlock
            "coin_exchange" -> PcScanScene.CoinExchange
            else -> return null
        }
        // scanCode wins over token; key names are matched case-sensitively.
        val scanCode = params["scanCode"] ?: params["token"] ?: return null
        if (scanCode.isEmpty() || scanCode.length > 512) return null
        // Whitespace and control characters, including DEL, reject the code outright.
        if (scanCode.any { it.isWhitespace() || it.code < 0x20 || it.code == 0x7F }) return null
        val videoId = params["videoId"]?.trim()?.takeIf { it.isNotEmpty() }
        // Unlock is the only scene that requires a non-blank videoId; for other scenes, videoId
        // and ep are dropped.
        if (scene == PcScanScene.Unlock && videoId == null) return null
        return PcScanCode(
            scene = scene,
            scanCode = scanCode,
            appId = params["appId"]?.trim()?.takeIf { it.isNotEmpty() },
            videoId = if (scene == PcScanScene.Unlock) videoId else null,
            episode = params["ep"]?.trim()?.takeIf { it.isNotEmpty() && scene == PcScanScene.Unlock },
        )
    }

    /**
     * Returns -1 for a non-hex character so that the caller can reject the escape.
     */
    private fun hexValue(ch: Char): Int = when (ch) {
        in '0'..'9' -> ch - '0'
        in 'a'..'f' -> ch - 'a' + 10
        in 'A'..'F' -> ch - 'A' + 10
        else -> -1
    }

    /** 解码 percent-escape（含 `%XX` UTF-8 多字节）；遇到非法编码返回 null。 */
    private fun percentDecode(s: String): String? {
        // '+' is kept as a literal and is not turned into a space.
        if ('%' !in s) return s
        val out = StringBuilder(s.length)
        val bytes = ArrayList<Byte>()
        var i = 0
        // Decodes the buffered bytes as strict UTF-8 and returns false on an invalid sequence,
        // such as a lone "%FF".
        fun flush(): Boolean {
            if (bytes.isNotEmpty()) {
                val decoded = try {
                    bytes.toByteArray().decodeToString(throwOnInvalidSequence = true)
                } catch (e: CharacterCodingException) {
                    return false
                }
                out.append(decoded)
                bytes.clear()
            }
            return true
        }
        while (i < s.length) {
            when (val c = s[i]) {
                '%' -> {
                    // An escape must have two characters after '%'; "%4" at the end fails.
                    if (i + 2 >= s.length) return null
                    val hi = hexValue(s[i + 1])
                    val lo = hexValue(s[i + 2])
                    if (hi < 0 || lo < 0) return null
                    bytes.add(((hi shl 4) or lo).toByte())
                    i += 3
                }
                else -> {
                    // A literal character ends a run of escapes, so pending bytes are decoded
                    // first to keep their order.
                    if (!flush()) return null
                    out.append(c)
                    i++
                }
            }
        }
        // Escapes at the very end are still in the buffer until this final flush.
        if (!flush()) return null
        return out.toString()
    }
}
