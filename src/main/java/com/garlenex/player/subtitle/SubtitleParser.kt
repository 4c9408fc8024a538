/*
 * Parses ASS, SRT and WebVTT text into SubtitleCue lists in milliseconds, and finds the cue
 * covering a playback position. WebVTT is rewritten into SRT form and passed through parseSrt.
 * Each parser skips malformed entries instead of throwing. Cues come back in file order, unsorted.
 * getCueAt's binary search assumes cues sorted by startMs that do not overlap.
 */
package com.garlenex.player.subtitle

object SubtitleParser {

    /**
     * 按 [positionMs] 在已按 startMs 升序排列的 cue 列表中返回当前应显示的 cue，无则返回 null。
     * 采用二分查找。
     */
    fun getCueAt(cues: List<SubtitleCue>, positionMs: Long): SubtitleCue? {
        if (cues.isEmpty()) return null
        var lo = 0
        var hi = cues.size - 1
        while (lo <= hi) {
            // Shifting as unsigned keeps the midpoint correct even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            val cue = cues[mid]
            when {
                positionMs < cue.startMs -> hi = mid - 1
                // Both bounds are inclusive, so a position equal to startMs or endMs returns that
                // cue.
                positionMs > cue.endMs   -> lo = mid + 1
                else                     -> return cue
            }
        }
        return null
    }

    /** 轻量 ASS 正文解析（忽略样式标签）。格式：Dialogue: Layer,Start,End,... */
    fun parseAss(content: String): List<SubtitleCue> {
        if (content.isBlank()) return emptyList()
        val out = ArrayList<SubtitleCue>()
        var inEvents = false
        // Until a Format line is read, Text is assumed to be the tenth field (index 9).
        var fmtTextIdx = 9
        for (raw in content.lines()) {
            val line = raw.trim()
            if (line.startsWith("[") && line.endsWith("]")) {
                // Any section header resets the flag, so only lines under [Events] are parsed.
                inEvents = line.equals("[Events]", true)
                continue
            }
            if (!inEvents) continue

            if (line.startsWith("Format:", true)) {
                val cols = line.substringAfter(":").split(",").map { it.trim() }
                val idx = cols.indexOf("Text")
                fmtTextIdx = if (idx >= 0) idx else 9
                continue
            }
            if (!line.startsWith("Dialogue:", true)) continue

            // The split limit keeps commas inside the text together. "Dialogue:
            // 0,0:00:01.00,0:00:02.50,Default,,0,0,0,,Hi, there" gives parts[9] = "Hi, there".
            // Start and end are always read from fields 1 and 2, whatever the Format line says.
            val parts = line.substringAfter(":").split(",", limit = fmtTextIdx + 1).map { it.trim() }
            if (parts.size < fmtTextIdx + 1) continue
            val start = parseAssTime(parts[1].trim()) ?: continue
            val end   = parseAssTime(parts[2].trim()) ?: continue
            val raw   = parts[fmtTextIdx]
            // Drops {...} override tags and turns both \N and \n into real newlines.
            val text  = raw.replace(Regex("\\{[^}]*\\}"), "")
                .replace("\\N", "\n")
                .replace("\\n", "\n")
                .trim()
            if (text.isEmpty()) continue
            out.add(SubtitleCue(start, end, text))
        }
        return out
    }

    private fun parseAssTime(s: String): Long? {
        // "0:00:02.50" splits into 0, 00, 02 and 50, giving 2000 + 50 × 10 = 2500 ms, since the
        // last field is centiseconds.
        val p = s.split(":", ".")
        if (p.size != 4) return null
        return try {
            p[0].trim().toLong() * 3_600_000L +
            p[1].trim().toLong() * 60_000L +
            p[2].trim().toLong() * 1_000L +
            p[3].trim().toLong() * 10L
        } catch (_: NumberFormatException) { null }
    }

    /**
     * 轻量 SRT 正文解析。
     * 输入 SRT 纯文本，输出 cue 列表。
     * 容错：任一 block 解析失败就跳过该 block，不抛异常。
     */
    fun parseSrt(content: String): List<SubtitleCue> {
        if (content.isBlank()) return emptyList()
        val out = ArrayList<SubtitleCue>()
        val norm = content.replace("\r\n", "\n").trim()
        // Blocks are separated by two or more newlines. A line holding only spaces does not
        // separate blocks.
        for (block in norm.split(Regex("\n\n+"))) {
            val lines = block.trim().lines()
            if (lines.size < 2) continue
            // 允许有序号行，也允许没有（容错）
            val timeIdx = lines.indexOfFirst { it.contains("-->") }
            if (timeIdx < 0) continue
            val timeLine = lines[timeIdx].split("-->").map { it.trim() }
            if (timeLine.size != 2) continue
            val start = parseSrtTime(timeLine[0].trim()) ?: continue
            // Cue settings after the end time are dropped by keeping only its first
            // whitespace-separated token.
            val end   = parseSrtTime(timeLine[1].trim().split(Regex("\\s+")).first()) ?: continue
            val text  = lines.drop(timeIdx + 1).joinToString("\n").trim()
            if (text.isEmpty()) continue
            out.add(SubtitleCue(start, end, text))
        }
        return out
    }

    /**
     * WebVTT 与 SRT 时间戳格式（`HH:MM:SS.mmm` vs `HH:MM:SS,mmm`）+ `WEBVTT` 头差异，
     * 归一化后直接复用 [parseSrt]。
     */
    fun parseWebVtt(content: String): List<SubtitleCue> {
        if (content.isBlank()) return emptyList()
        return parseSrt(
            content
                .replace(Regex("^WEBVTT[^\\n]*\\n*"), "")
                .replace(Regex("(\\d{2}:\\d{2})\\.(\\d{3})"), "\$1,\$2")
        )
    }

    private fun parseSrtTime(s: String): Long? {
        // 格式 "HH:MM:SS,mmm"，或 WebVTT 的 "MM:SS,mmm"（小时为 0）
        val p = s.split(":", ",").let { if (it.size == 3 && ',' in s) listOf("0") + it else it }
        if (p.size != 4) return null
        return try {
            p[0].trim().toLong() * 3_600_000L +
            p[1].trim().toLong() * 60_000L +
            p[2].trim().toLong() * 1_000L +
            p[3].trim().toLong()
        } catch (_: NumberFormatException) { null }
    }
}
