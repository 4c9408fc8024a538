package com.yy.myuko.core.platform

/**
 * Redaction of network endpoints from log text. Hostnames and addresses are reduced
 * to a `<redacted>` token that cannot be reversed to the real address (a port, if any,
 * stays visible), and loopback endpoints are kept verbatim since they carry no tracking
 * value. When [reveals] is `true`, text passes through unchanged.
 *
 * Known formats (URL authority, JSON host/ip fields, `name=value` pairs) are matched
 * by dedicated patterns, and only well-known network prose phrases
 * ("Hostname ...", "connect to ...") get their hostname token redacted.
 * Dotted bundle ids, versions and filenames stay untouched. A digit+period+digit
 * guard keeps the cost to a single cheap scan on the plain-text path.
 */
internal object LogRedact {
    /** When `true`, logging is left unredacted; currently always `false`, so redaction is active. */
    val reveals: Boolean
        get() = false

    /** Reduce a host to `<redacted>` (loopback kept verbatim); in reveal mode, keep the host. */
    fun host(host: String?): String {
        // A null host yields the text "null", and a blank host or "-" comes back unchanged, so log
        // lines keep their shape.
        if (host.isNullOrBlank() || host == "-") return host.toString()
        if (reveals) return host
        val (name, port) = splitPort(host.trim())
        // Loopback is matched on the lowercased name without its port, but the original string is
        // returned, so "localhost:8080" stays exactly as given.
        if (name.lowercase() in LOOPBACK_HOSTS) return host
        // Only the port survives. For example, "api.example.com:443" becomes "<redacted>:443".
        val suffix = if (port == null) "" else ":$port"
        return "<redacted>$suffix"
    }

    /**
     * Reduce a set of hosts by redacting each entry via [host]. The list brackets and
     * separators are re-added by the formatter, not matched by a pattern.
     */
    fun hosts(raw: Iterable<String>?): String {
        if (raw == null) return raw.toString()
        if (reveals) return raw.toString()
        // Each entry goes through host(). For example, ["a.example.com", "localhost"] becomes
        // "[<redacted>, localhost]".
        return raw.joinToString(", ", "[", "]") { host(it) }
    }

    /**
     * Join one line and its (redacted) stack trace into a single message, so exception
     * frames don't leak endpoints in the clear.
     */
    fun line(message: String?, throwable: Throwable?): String {
        val head = text(message)
        if (throwable == null) return head
        val trace = throwable.stackTraceToString()
        // The trace gets the same rules as the message, so exception messages and frames that
        // contain URLs or addresses are redacted too.
        return head + "\n" + if (reveals) trace else text(trace)
    }

    /**
     * Sanitize raw [value] for logging. Redacts URL authorities and host values in JSON
     * payloads and `name=value` pairs. The cheap digit-dot guard skips regular plain text.
     * In reveal mode, the value is passed through unchanged.
     */
    fun text(value: String?): String {
        // A null value becomes "null", and an empty value stays empty.
        if (value.isNullOrEmpty() || reveals) return value.toString()
        if (!mayContainAddress(value)) return value
        var out = redactUrls(value)
        // URLs go first, so their authorities are already "<redacted>" before the pair and phrase
        // patterns run over the same text.
        out = redactHostPairs(out)
        // Names only signal a network context; bundle ids / versions are left intact.
        if (out.contains("host", ignoreCase = true) || out.contains("connect", ignoreCase = true)) {
            out = redactNetworkPhrases(out)
        }
        // This is checked again on the partly redacted text, because earlier passes may have
        // removed every digit-dot-digit run.
        if (hasDigitDotDigit(out)) out = redactBareIps(out)
        return out
    }

    /** Split a trailing `:port` (on non-IPv6 hosts) into `(host, port?)`. */
    private fun splitPort(value: String): Pair<String, String?> {
        val colon = value.lastIndexOf(':')
        // With no ']' present, indexOf gives -1, so this holds. For "[::1]" the bracket comes
        // after the last colon, so no port is split off.
        val bracketClosed = value.indexOf(']') <= colon
        // A colon at index 0, or no colon at all, leaves no host to split.
        if (colon <= 0 || !bracketClosed) return value to null
        val port = value.substring(colon + 1)
        val isPort = port.isNotEmpty() && port.all { it.isDigit() }
        if (!isPort) return value to null
        // Multiple colons and no brackets means a bare IPv6 without a port.
        if (value[colon - 1] != ']' && value.indexOf(':') != colon) return value to null
        // For example, "example.com:8080" splits into ("example.com", "8080").
        return value.substring(0, colon) to port
    }

    /**
     * Redact the network authority of every `scheme://` URL in [value]. Only the host
     * (authority) part is replaced with `<redacted>`; the scheme and port stay visible,
     * and any path/query/fragment is reduced to its length.
     * This intentionally drops userinfo `user:pass@`.
     */
    private fun redactUrls(value: String): String {
        var idx = value.indexOf("://")
        if (idx < 0) return value
        val out = StringBuilder(value.length)
        var cursor = 0
        while (idx >= 0) {
            val authStart = idx + 3
            // Scheme characters walk backwards from `://` so text before them is kept.
            var schemeStart = idx
            while (schemeStart > 0 && value[schemeStart - 1].isSchemeChar()) schemeStart--
            val hasScheme = schemeStart != idx
            // An authority that already starts with '<' (such as "<redacted>") is skipped, so text
            // that was already redacted passes through unchanged.
            if (!hasScheme || value.startsWith("<", authStart)) {
                // Nothing is appended here. The skipped text is copied later from the unchanged
                // cursor.
                idx = value.indexOf("://", authStart)
                continue
            }
            var authEnd = authStart
            // authEnd marks the end of the whole URL, including its path. redactAddress finds the
            // authority inside it.
            while (authEnd < value.length && !value.isUrlEnd(authEnd)) authEnd++
            out.append(value, cursor, schemeStart)
            out.append(redactAddress(value, schemeStart, idx, authEnd))
            cursor = authEnd
            idx = value.indexOf("://", authEnd)
        }
        out.append(value, cursor, value.length)
        return out.toString()
    }

    /**
     * Redact known IP/host assignment pairs (`key=val`) and JSON string fields. Only
     * the host-bearing value is replaced with `<redacted>`. Keys remain visible.
     * A cheap guard skips text that is definitely safe (plain log text uncontextual keys).
     * Also scans for generic keys (target, endpoint, etc.).
     */
    private fun redactHostPairs(value: String): String {
        var out = value
        // Fast-path guard: contains('=') / ':' followed by key checks. Generic key path
        // contains() short-circuits before regex scans.
        if ((out.contains("host", ignoreCase = true) || out.contains("ip", ignoreCase = true)) && out.indexOf('=') >= 0) {
            out = HOST_PAIR.replace(out) { m -> m.groupValues[1] + m.groupValues[2] + hostValue(m.groupValues[3], true) }
        }
        // The search is case-sensitive. "address" needs no entry of its own because "addr" is a
        // substring of it.
        if (out.indexOf('=') >= 0 && GENERIC_KEYS.any { out.contains(it) }) {
            out = GENERIC_PAIR.replace(out) { m -> m.groupValues[1] + m.groupValues[2] + hostValue(m.groupValues[3], false) }
        }
        if (out.indexOf('"') >= 0 && out.indexOf(':') >= 0 &&
            (out.contains("host", ignoreCase = true) || out.contains("ip", ignoreCase = true))
        ) {
            out = JSON_HOST_PAIR.replace(out) { m ->
                val v = m.groupValues[2]
                // An empty value such as "host":"" is left exactly as written.
                if (v.isEmpty()) m.value else m.groupValues[1] + hostValue(v, true) + "\""
            }
        }
        return out
    }

    /**
     * Redact a pair value. Placeholders, `null`, `-`, booleans and pure numbers pass through;
     * bracketed lists are redacted entry by entry (keeping their spacing). Values of
     * host-bearing keys ([hostKey]) are always redacted, others only when they look like a host.
     */
    private fun hostValue(value: String, hostKey: Boolean): String {
        // A leading '<' covers "<redacted>" and other placeholders, so a second pass changes
        // nothing.
        if (value.startsWith("<") || value == "null" || value == "-" || value == "true" || value == "false") return value
        // Pure digits, such as ports and counts, are not hosts.
        if (value.all { it.isDigit() }) return value
        // Values starting "[::" are bracketed IPv6 literals, not lists. For example, "[::1]" goes
        // to host() as a single value.
        if (value.startsWith("[") && value.endsWith("]") && value.length > 2 && !value.startsWith("[::")) {
            return value.substring(1, value.length - 1).split(',').joinToString(",", "[", "]") { item ->
                item.takeWhile { it == ' ' } + hostValue(item.trim(), hostKey)
            }
        }
        // For non-host keys, "server=main" stays as is, while "server=db.example.com" is redacted.
        if (!hostKey && !looksLikeHost(value)) return value
        return host(value)
    }

    /**
     * Redact the hostname token in well-known network prose phrases. Only dotted host-shaped tokens.
     */
    private fun redactNetworkPhrases(value: String): String =
        NETWORK_PHRASE.replace(value) { m -> m.groupValues[1] + host(m.groupValues[2]) }

    /**
     * Reduce the URL from [start] to [end] to `scheme://<host>`, where [separator] is the
     * index of `://`, and append a length summary for any path/query/fragment portion.
     */
    private fun redactAddress(value: String, start: Int, separator: Int, end: Int): String {
        val authStart = separator + 3
        var authEnd = authStart
        while (authEnd < end && value[authEnd] !in "/?#") authEnd++
        val authorityAndMore = value.substring(authStart, authEnd).substringAfterLast('@')
        val rest = end - authEnd
        val out = StringBuilder()
        out.append(value, start, authStart); out.append(host(authorityAndMore))
        // The path, query and fragment are reported only by length, counted from the first '/',
        // '?' or '#'.
        if (rest > 0) out.append("/<len ").append(rest).append('>')
        return out.toString()
    }

    /**
     * Replace bare IPv4 addresses not adjacent to a letter, digit or dot (so versions pass through).
     */
    private fun redactBareIps(value: String): String =
        IPV4.replace(value) { m ->
            val prev = value.getOrNull(m.range.first - 1)
            // m.range.last is inclusive, so +1 is the character just after the match.
            val next = value.getOrNull(m.range.last + 1)
            when {
                // Skip inner octets of longer dotted runs (versions, not endpoints).
                prev != null && (prev.isLetterOrDigit() || prev == '.') -> m.value
                // Values of version keys are not endpoints.
                isVersionValue(value, m.range.first) -> m.value
                // Leading octets of longer dotted runs; require a boundary after
                // so apps/foo.123.voice is untouched.
                next != null && (next.isLetterOrDigit() || next == '.') -> m.value
                // Loopback and the unspecified address are inert; other addresses are redacted.
                m.value.startsWith("127.") || m.value == "0.0.0.0" -> m.value
                else -> "<redacted>"
            }
        }

    /**
     * True when [index] (the first digit of an IPv4-shaped match) is the value of a
     * version-family key, like `version_code=1.2.3.4`. These are versions
     * and not endpoints, so they must pass through.
     */
    private fun isVersionValue(value: String, index: Int): Boolean {
        // Walk back (at most 40 characters) to the start of the token, then read the key
        // in front of the `=`/`:`.
        var start = index
        while (start > 0 && !value[start - 1].isWhitespace() && index - start < 40) start--
        val head = value.substring(start, index).trimEnd('"', ' ')
        if (!head.endsWith("=") && !head.endsWith(":")) return false
        var key = head.dropLast(1).trimEnd('"', '\'')
        // Only the trailing identifier run is kept. For example, "cfg.app_ver" leaves "app_ver".
        for (i in key.lastIndex downTo 0) if (!key[i].isLetterOrDigit() && key[i] != '_' && key[i] != '-') {
            key = key.substring(i + 1); break
        }
        val words = keyWords(key)
        val token = words.lastOrNull() ?: return false
        // For a `name`/`code` suffix (`versionName`, `version_code`), look at the word before it.
        val last = if ((token == "name" || token == "code") && words.size >= 2) words[words.size - 2] else token
        // A single-word key such as "appver" or "sdkversioncode" is checked against VERSION_WORD.
        return last == "ver" || last == "version" || (words.size == 1 && VERSION_WORD.matches(last))
    }

    /** Split `appVersion` / `version_code` / `APP_VER` into lowercase words. */
    private fun keyWords(key: String): List<String> {
        val words = mutableListOf<String>(); val cur = StringBuilder()
        for (i in key.indices) {
            val c = key[i]
            // A split happens only on upper case after lower case or a digit. "appVersion" gives
            // [app, version], and "APP_VER" gives [app, ver].
            val cap = c.isUpperCase() && i > 0 && (key[i - 1].isLowerCase() || key[i - 1].isDigit())
            if (c == '_' || c == '-' || cap) {
                if (cur.isNotEmpty()) words += cur.toString().lowercase(); cur.clear()
            }
            if (c != '_' && c != '-') cur.append(c)
        }
        if (cur.isNotEmpty()) words += cur.toString().lowercase()
        return words
    }

    /**
     * True when [value] looks like a hostname: a dotted label set (two or more non-empty
     * alnum/`-` labels) ending in a pure-alpha TLD (2+), so dotted numbers and file names
     * with numeric extensions don't match. IPv4 addresses count as hosts.
     */
    private fun looksLikeHost(value: String): Boolean {
        val host = splitPort(value).first
        if (IPV4.matches(host)) return true
        val labels = host.split('.')
        if (labels.size < 2 || labels.any { l -> l.isEmpty() || l.any { !it.isLetterOrDigit() && it != '-' } }) return false
        // For example, "api.example.com" passes, while "build.2" and "1.2.3" fail the letters-only
        // TLD check.
        return labels.last().length >= 2 && labels.last().all { it.isLetter() }
    }

    /** Cheap pre-check used to skip [text] redaction for plain text with no address trigger. */
    private fun mayContainAddress(value: String): Boolean =
        value.contains("://") || value.indexOf('=') >= 0 || value.indexOf('"') >= 0 ||
            value.contains("connect", ignoreCase = true) || value.contains("host", ignoreCase = true) ||
            hasDigitDotDigit(value)

    /** True when [value] contains a period between two digits. */
    private fun hasDigitDotDigit(value: String): Boolean {
        // Text shorter than 3 characters has an empty range and returns false.
        for (i in 1 until value.length - 1) {
            if (value[i] == '.' && value[i - 1].isDigit() && value[i + 1].isDigit()) return true
        }
        return false
    }

    /**
     * These are the characters RFC 3986 allows in a URI scheme.
     */
    private fun Char.isSchemeChar(): Boolean = isLetterOrDigit() || this == '+' || this == '-' || this == '.'

    /** URLs end at whitespace/quotes/angle brackets or at a clear structural `)`/`]`/`}`/`,`/`;` boundary. */
    private fun String.isUrlEnd(at: Int): Boolean {
        val c = this[at]
        return when {
            c.isWhitespace() || c == '"' || c == '\'' || c == '<' || c == '>' || c == '`' -> true
            // Only stop at delimiters when they are followed by the end, whitespace or punctuation.
            c == ')' || c == ']' || c == '}' || c == ',' || c == ';' -> {
                val next = getOrNull(at + 1)
                next == null || next.isWhitespace() || next in ",)]};"
            }
            else -> false
        }
    }

    /**
     * These are compared against the lowercased host after its port is removed.
     */
    private val LOOPBACK_HOSTS = setOf("127.0.0.1", "localhost", "[::1]", "::1")

    /**
     * Host-bearing keys whose values are always treated as network endpoints:
     * `(camel|Pascal|snake)(host|ip)(s)` style keys such as `host=`, `serverHost=`,
     * `peer_ip=` or `IPs=`. Values are a single token or a bracketed list.
     *
     * Keys that don't carry hosts (`pid=`, `battery_status=`, `battery_temperature=`) never
     * match and pass through.
     */
    private val HOST_PAIR = Regex(
        "(^|[^A-Za-z0-9_])((?:[A-Za-z_]*(?:[Hh]ost|HOST)[sS]?|[A-Za-z]*[a-z]I[pP][sS]?|[A-Za-z_]*_ips?|ips?|IPs?|Ips?)=)(\\[[^\\]\\s]*(?:,\\s?[^\\]\\s]*)*\\]|[^\\s,;&)\\]}]+)",
    )

    /** Other common configuration keys (domain, addr, origin, upstream). */
    private val GENERIC_PAIR = Regex(
        "(^|[^A-Za-z0-9_])((?:target|endpoint|server|domain|addr|address|origin|proxy|upstream|node)=)(\\[[^\\]\\s]*(?:,\\s?[^\\]\\s]*)*\\]|[^\\s,;&)\\]}]+)",
    )
    private val GENERIC_KEYS = listOf("target", "endpoint", "server", "domain", "addr", "origin", "proxy", "upstream", "node")

    /** Same host-bearing-key allowlist, but with JSON `"key":"value"` formatting. */
    private val JSON_HOST_PAIR = Regex(
        "(\"(?:[A-Za-z_]*(?:[Hh]ost|HOST)[sS]?|[A-Za-z]*[a-z]I[pP][sS]?|[A-Za-z_]*_ips?|ips?|IPs?)\"\\s*:\\s*\")([^\"\\\\]*)\"",
    )

    /** Bare dotted network-context prose phrases. */
    private val NETWORK_PHRASE = Regex(
        "((?:resolve host|connect to|connected to|hostname|Hostname|host name|Host name) \"?)([A-Za-z0-9][A-Za-z0-9-]*(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,})",
    )

    /** A bare IPv4 dotted quad (one to three digits per octet). */
    private val IPV4 = Regex("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")

    /** Version like key stems (written as words after key splitting).
     * These are versions/counters, not endpoints. */
    private val VERSION_WORD = Regex("(app|sdk|os|so)?(ver|version)(name|code)?")
}
