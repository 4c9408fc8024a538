package com.yy.myuko.shared.presentation.screen.episode.danmaku.airdrop

/**
 * Finds "空降" (airdrop) jump markers in danmaku text: the marker, optional whitespace, then a time
 * written as "MM:SS", "H:MM:SS" (half- or full-width colon) or with Chinese units
 * (小时/时, 分/分钟, 秒/秒钟).
 */
object DanmakuAirdropParser {
    // A timestamp: "MM:SS" or "H:MM:SS" (half- or full-width colon). Each field is capped at two
    // digits, so longer digit runs are not read as a time. Minutes and seconds above 59 are rejected
    // by the parser. The Chinese arm uses the same two-digit cap per unit.
    private val COLON_TIME = Regex("""(\d{1,2})[:：](\d{2})(?:[:：](\d{2}))?(?!\d|[:：]\d)""")
    /**
     * Every group is optional, so this can match an empty string; matchTime rejects that case.
     */
    private val CHINESE_TIME = Regex("""(?:(\d{1,2})(?:小时|时))?(?:(\d{1,2})分钟?)?(?:(\d{1,2})秒钟?)?(?!\d)""")
    private val AIRDROP_PREFIX = Regex("""空降[ \t\u3000]*""")

    private fun matchTime(s: String, i: Int): Pair<Long, Int>? {
        if (i >= s.length) return null
        // The colon form is tried first. "12:30" gives 750,000 ms; "1:02:03" gives 3,723,000 ms.
        COLON_TIME.matchAt(s, i)?.let { m ->
            val a = m.groupValues[1].toLong()
            val b = m.groupValues[2].toLong()
            val c = m.groupValues[3]
            val ms = if (c.isEmpty()) {
                // Two fields mean minutes and seconds, so both are capped at 59. With three fields
                // the hour is not capped.
                if (a > 59 || b > 59) return null
                a * 60_000 + b * 1_000
            } else {
                val second = c.toLong()
                if (b > 59 || second > 59) return null
                a * 3_600_000 + b * 60_000 + second * 1_000
            }
            return ms to m.range.last
        }
        val m = CHINESE_TIME.matchAt(s, i) ?: return null
        if (m.value.isEmpty()) return null
        val (hoursRaw, minutesRaw, secondsRaw) = m.destructured
        val minute = minutesRaw.toLongOrNull() ?: 0L
        val second = secondsRaw.toLongOrNull() ?: 0L
        // Chinese units keep the same caps: "1时5分" gives 3,900,000 ms, and "90秒" is rejected.
        if (minute > 59 || second > 59) return null
        return (
            (hoursRaw.toLongOrNull() ?: 0L) * 3_600_000L +
                minute * 60_000L +
                second * 1_000L
        ) to m.range.last
    }

    /**
     * First parsed airdrop jump whose position lies before [currentPositionMs]; null when none does
     * or when [currentPositionMs] is not positive.
     */
    fun parse(text: String, currentPositionMs: Long): DanmakuAirdrop? {
        if (currentPositionMs <= 0L) return null
        return parseAll(text).firstOrNull { it.positionMs < currentPositionMs }
    }

    /** All "空降"+time occurrences in [text]. */
    fun parseAll(text: String): List<DanmakuAirdrop> {
        if ("空降" !in text) return emptyList()

        // `\d` only matches ASCII digits, so normalize full-width digits to half-width on a
        // same-length copy. A width-preserving map keeps every index identical to the original text.
        val s = buildString(text.length) {
            // Full-width digits are consecutive, so subtracting the offset maps '３' to '3' one
            // char for one.
            text.forEach { c ->
                append(if (c in '０'..'９') c - ('０' - '0') else c)
            }
        }

        // Each marker is matched on its own; a marker with no readable time after it is dropped.
        return AIRDROP_PREFIX.findAll(s).mapNotNull { prefixMatch ->
            matchTime(s, prefixMatch.range.last + 1)?.let { (positionMs, timeEndInclusive) ->
                DanmakuAirdrop(
                    positionMs = positionMs,
                    range = prefixMatch.range.first..timeEndInclusive,
                )
            }
        }.toList()
    }
}
