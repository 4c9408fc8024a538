/*
 * Stateless string checks that DefaultExternalLinkGate calls in sequence: raw text screening,
 * scheme parsing, splitting off the authority, user-info and port checks, host normalization to
 * ASCII, shortlink denial and matching against a scope's host patterns. Failures come back as
 * null, false or a Rejected value carrying a RejectReason, which the caller returns directly.
 * splitHierarchical relies on parseScheme having accepted the same raw string first. hostMatches
 * expects a host that normalizeHost has already lowercased.
 */
package com.yy.myuko.shared.domain.link

internal object LinkRules {
    /** 拒绝过长，或含空白、控制字符、反斜杠、零宽字符的原始串。 */
    fun checkRawText(raw: String): RejectReason? {
        // Length is counted in UTF-16 chars, so a character outside the BMP counts as two.
        if (raw.length > 2048) return RejectReason.TooLong
        for (c in raw) {
            if (
                c.isWhitespace() ||            // 空白
                c.isISOControl() ||            // C0(\0-\u001F)+C1(\u007F-\u009F)
                c == '\\' ||                   // 反斜杠
                c == '\u200B' ||               // 零宽空格可隐身
                c == '\uFEFF'                  // 零宽不换行空格/BOM
            ) return RejectReason.ControlChar
        }
        return null
    }

    fun isMarketDetailsOf(afterScheme: String, ownPackageName: String): Boolean {
        // ownPackageName needs at least two dot-separated segments, each starting with an ASCII
        // letter or underscore. If it fails this check, no market link can ever match.
        if (!isPackageName(ownPackageName)) return false
        // The comparison is exact, so extra parameters such as "&x=1" or a different package make
        // it fail.
        return afterScheme == "://details?id=$ownPackageName"
    }

    /** 命中短链 host（含其子域）即拒。 */
    fun isShortlinkHost(host: String): Boolean =
        SHORTLINK_DENY_HOSTS.any { host == it || host.endsWith(".$it") }

    /**
     * host 规范化：小写 → 去掉单个尾点（连续尾点拒）→ 逐 label 转 ASCII → 重拼。
     * 空 label、IPv4 形态、非法 label 或总长超过 253 一律拒。
     */
    fun normalizeHost(rawHost: String): NormalizedHost {
        val h = rawHost.lowercase()
        // Example: "a.com." loses its single trailing dot and becomes "a.com", while "a.com.." is
        // rejected here.
        if (h.endsWith("..")) return NormalizedHost.Rejected(RejectReason.HostNotAllowed)
        val h2 = h.removeSuffix(".")
        if (h2.isEmpty()) return NormalizedHost.Rejected(RejectReason.HostNotAllowed)
        val labels = h2.split('.')
        // Catches inner gaps such as "a..com" as well as a leading dot.
        if (labels.any { it.isEmpty() }) return NormalizedHost.Rejected(RejectReason.HostNotAllowed)
        // 转换前先判一次 IP 字面量
        if (looksLikeIpv4(labels)) return NormalizedHost.Rejected(RejectReason.IpLiteral)
        // The return inside map leaves normalizeHost at the first label that cannot be converted.
        val asciiLabels = labels.map { label ->
            toAsciiLabel(label) ?: return NormalizedHost.Rejected(RejectReason.HostNotAllowed)
        }
        // 转换后再判一次
        if (looksLikeIpv4(asciiLabels)) return NormalizedHost.Rejected(RejectReason.IpLiteral)
        val reassembled = asciiLabels.joinToString(".")
        // 253 is the DNS limit for a full name without its trailing dot.
        if (reassembled.length > 253) return NormalizedHost.Rejected(RejectReason.HostNotAllowed)
        return NormalizedHost.Ok(reassembled)
    }

    private fun isPackageName(value: String): Boolean =
        value.split('.').let { seg ->
            seg.size >= 2 && seg.all { p ->
                p.isNotEmpty() && (isAsciiLetter(p[0]) || p[0] == '_') &&
                    p.all { isAsciiLetter(it) || it in '0'..'9' || it == '_' }
            }
        }

    private fun isAsciiLetter(c: Char): Boolean = c in 'a'..'z' || c in 'A'..'Z'

    /** 明文 http 放行条件：仅 NoticeHtml 且 scope.extraSchemes 含 "http"。 */
    fun allowsPlainHttp(source: LinkSource, scope: LinkScope): Boolean =
        source == LinkSource.NoticeHtml && "http" in scope.extraSchemes

    /**
     * 解析 scheme：首字符须为 ASCII 字母，其余限字母、数字、`+`、`-`、`.`；返回小写形式。
     */
    fun parseScheme(raw: String): String? {
        val colon = raw.indexOf(':')
        // No colon gives -1 and a leading colon gives 0; both mean there is no scheme.
        if (colon <= 0) return null
        val scheme = raw.substring(0, colon)
        // Example: "//a.com:80" yields the candidate "//a.com", which fails here because it starts
        // with a slash.
        if (!isAsciiLetter(scheme[0])) return null
        if (!scheme.all { isAsciiLetter(it) || it in '0'..'9' || it == '+' || it == '-' || it == '.' }) return null
        // Lowercasing lets callers compare against "https", "http" and "market" without regard to
        // case.
        return scheme.lowercase()
    }

    /**
     * 按 scope 的 host 表裁决：表空时仅特定来源放行且需确认，否则逐条匹配 host。
     */
    fun scopeVerdict(
        source: LinkSource,
        host: String,
        scope: LinkScope,
    ): ScopeVerdict {
        // With an empty host table, the result depends only on source and not on host.
        if (scope.hosts.isEmpty()) {
            return if (source in EMPTY_TABLE_TRANSITION_SOURCES) ScopeVerdict.Allowed(confirm = true)
            else ScopeVerdict.Rejected(RejectReason.ScopeEmpty)
        }
        // The first matching pattern wins, and confirm comes from the scope as a whole, not from
        // the pattern.
        scope.hosts.forEach { p ->
            if (hostMatches(host, p)) return ScopeVerdict.Allowed(confirm = scope.confirm)
        }
        return ScopeVerdict.Rejected(RejectReason.HostNotAllowed)
    }

    /** 拆出 `//` 之后的 authority 与其后的 path/query/fragment；缺 `//` 时返回 null。 */
    fun splitHierarchical(raw: String, scheme: String): HierarchicalParts? {
        // Cuts by scheme length plus one for the colon. The parsed scheme is the lowercased ASCII
        // form of this prefix, so its length matches the original text.
        val rest = raw.substring(scheme.length + 1)
        if (!rest.startsWith("//")) return null
        val afterSlashes = rest.substring(2)
        val cut = afterSlashes.indexOfFirst { it == '/' || it == '?' || it == '#' }
        val authority = if (cut < 0) afterSlashes else afterSlashes.substring(0, cut)
        val path = if (cut < 0) "" else afterSlashes.substring(cut)
        return HierarchicalParts(authority, path)
    }

    /**
     * 拆分 host 与端口：
     * - 含方括号（IPv6）→ IpLiteral
     * - host 部分仍含冒号 → IpLiteral
     * - 显式端口须为 1~5 位数字且等于默认端口，否则 BadPort
     */
    fun splitHostPort(authority: String, defaultPort: Int): HostPort {
        // A bracket anywhere in the authority rejects it, which covers IPv6 literals such as
        // "[::1]".
        if (authority.startsWith("[") || authority.contains(']')) {
            return HostPort.Rejected(RejectReason.IpLiteral)
        }
        // The last colon is taken as the port separator; when there is no colon, the whole
        // authority is the host.
        val colon = authority.lastIndexOf(':')
        if (colon < 0) return HostPort.Ok(authority)
        val port = authority.substring(colon + 1)
        val hostPart = authority.substring(0, colon)
        // Example: "a:b:443" leaves "a:b" as the host, which is rejected as IpLiteral.
        if (hostPart.contains(':')) return HostPort.Rejected(RejectReason.IpLiteral)
        // Allowing at most five digits keeps toInt within Int range. "a.com:", with an empty port,
        // is rejected here.
        if (port.isEmpty() || port.length > 5 || !port.all { it in '0'..'9' }) {
            return HostPort.Rejected(RejectReason.BadPort)
        }
        // Leading zeros are accepted, so "a.com:0443" counts as 443 for https.
        return if (port.toInt() == defaultPort) HostPort.Ok(hostPart) else HostPort.Rejected(RejectReason.BadPort)
    }

    fun hasUserInfo(authority: String): Boolean = authority.contains('@')

    /** `*.x` 只匹配单段子域，不匹配根域；其余模式须与 host 完全相等。 */
    fun hostMatches(host: String, pattern: String): Boolean {
        // Only the pattern is lowercased here; host is expected to be lowercase already.
        val pat = pattern.lowercase()
        return if (pat.startsWith("*.")) {
            val tail = pat.substring(1) // .qq.com
            // A bare "*." leaves tail "." and is refused, as is any pattern with a second
            // wildcard.
            if (tail.contains('*') || tail.length < 2) return false // 非法模式
            if (!host.endsWith(tail)) return false
            val prefix = host.substring(0, host.length - tail.length)
            // Example with "*.qq.com": "a.qq.com" matches, but "qq.com" (empty prefix) and
            // "a.b.qq.com" (dotted prefix) do not.
            prefix.isNotEmpty() && !prefix.contains('.') // 单段子域
        } else {
            // A pattern with a wildcard anywhere other than the front never matches.
            !pat.contains('*') && (host == pat)
        }
    }

    /**
     * 单个 label 转 ASCII：含非 ASCII 字符时须全为字母、数字、`-` 或代理字符，再做 Punycode 编码；
     * 结果须不超过 63 字符且仅含小写字母、数字与 `-`。
     */
    fun toAsciiLabel(label: String): String? {
        // Pure-ASCII labels skip encoding and go straight to the checks below.
        val unicode = if (label.any { it.code > 0x7F }) {
            if (!label.all { it.isLetterOrDigit() || it == '-' || it.isSurrogate() }) return null
            "" + (Punycode.encode(label) ?: return null)
        } else {
            label
        }
        // 63 is the DNS limit for a single label.
        if (unicode.length > 63) return null
        // ASCII labels containing characters such as "_" or "*" are rejected here.
        if (!unicode.all { it in 'a'..'z' || it in '0'..'9' || it == '-' }) return null
        return unicode
    }

    /** 依末段判断是否形似 IPv4 字面量：末段为纯数字，或前缀之后全为十六进制数字。 */
    fun looksLikeIpv4(labels: List<String>): Boolean {
        val last = labels.lastOrNull() ?: return false
        if (last.isNotEmpty() && last.all { it in '0'..'9' }) return true
        if (last.startsWith("")) {
            val rest = last.drop(2)
            if (rest.all { it in '0'..'9' || it in 'a'..'f' }) return true
        }
        return false
    }

}

/** 短链服务的 host（含子域）一律拒，避免跳转目标绕过范围表。 */
internal val SHORTLINK_DENY_HOSTS: Set<String> =
    setOf("bit.ly", "t.co", "tinyurl.com", "goo.gl", "ow.ly", "is.gd", "t.cn", "url.cn", "dwz.cn", "suo.im")
