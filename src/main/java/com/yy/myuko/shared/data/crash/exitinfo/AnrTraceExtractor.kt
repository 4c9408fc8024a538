/*
 * Picks the useful threads out of an ANR or native-crash trace dump and returns them as
 * size-capped text. threads() splits the dump into sections at quoted headers and blank lines.
 * focusThreads() keeps GL and render threads. mainWithBlockers() finds the main thread, adds the
 * threads holding its locks plus GL, render and media threads, and shrinks each one with
 * compact(). fitLines() trims each block at line boundaries so the output stays within its budget.
 */
package com.yy.myuko.shared.data.crash.exitinfo

/**
 * 从 ANR traces 中挑出关键线程：主线程及阻塞它的线程、GL/渲染线程、媒体相关线程。
 * ART（"tid=" header）与 native crash（"sysTid=" header）两种格式都支持。
 */
object AnrTraceExtractor {

    /** 帧行里认媒体的包前缀 */
    private val MediaThreadHints = listOf(
        "android.media.MediaPlayer", "com.bykv.vk.component.ttvideo",
        "com.byazt.", "com.kwad.", "com.octopus.ad.", "com.sigmob.",
    )

    /**
     * 从完整 ANR traces 里抠出 GLThread* 与 RenderThread 线程块，总长不超过 [byteCap]；
     * 一个都没有时返回 null。
     */
    fun focusThreads(traces: String, byteCap: Int = 5000): String? {
        val sections = threads(traces)
        val keep = sections.filter { it.name.startsWith("GLThread") || it.name == "RenderThread" }
        if (keep.isEmpty()) return null
        val out = StringBuilder()
        for (section in keep) {
            // The 2 reserves room for the blank-line separator. For example, with byteCap 5000 and
            // 4850 chars written, remaining is 148, which is under 200, so no more sections are
            // added.
            val remaining = byteCap - out.length - 2
            if (remaining < 200) break
            if (out.isNotEmpty()) out.append("\n\n")
            // Each line is cut to 160 chars, so one long line cannot use up the whole budget.
            val clipped = section.lines.joinToString("\n") { it.take(160) }
            out.append(fitLines(clipped, remaining))
        }
        return out.toString()
    }

    /** Art / native / 空：用于判断堆栈是否像样 */
    fun formatOf(traces: String): String {
        var hasNative = false
        for (line in traces.lineSequence()) {
            val t = line.trimStart()
            // An ART frame wins even if native frames came before it. "native" is returned only
            // when pc frames appear and no line starts with "at ".
            if (t.startsWith("at ")) return "art"
            if (!hasNative && AnrTraceSanitizer.isNativePcFrame(t)) hasNative = true
        }
        if (hasNative) return "native"
        return "none"
    }

    /**
     * ANR 专用：主线程（找不到则按 sysTid / 进程名匹配）+ 阻挡主线程的线程，
     * 以及 GL/渲染线程和媒体相关线程。
     */
    fun mainWithBlockers(traces: String, pid: Int, processName: String?): String? {
        val sections = threads(traces)
        val main = findMain(sections, pid, processName) ?: return null
        // Insertion order is kept: blockers, then GL, RenderThread and media threads. A thread
        // picked twice, such as a GLThread that is also a blocker, is written once.
        val chosen = LinkedHashSet<ThreadSection>()
        // 谁把主线程攥在手里？（held by thread N；或持有 waiting on 的锁）
        chosen += blockersOf(main, sections)
        // 另带至多两个 GLThread 和一个 RenderThread
        for (gl in sections.filter { it !== main && it.name.startsWith("GLThread") }.take(2)) chosen += gl
        sections.firstOrNull { it !== main && it.name == "RenderThread" }?.let { chosen += it }
        // 主线程卡在 MediaPlayer 事件处理时，另带至多两个媒体相关线程
        if (main.lines.any { it.contains("android.media.MediaPlayer\$EventHandler") }) {
            sections
                .filter { it !== main && MediaThreadHints.any { h -> it.lines.any { l -> l.contains(h) } } }
                .take(2)
                .forEach { chosen += it }
        }

        val out = StringBuilder()
        out.append(compact(main, 30).take(6000))
        for (section in chosen) {
            // 5998 leaves room for the "\n\n" separator, so the total stays within 6000 chars. A
            // 6000-char main block makes remaining negative and ends the loop.
            val remaining = 5998 - out.length
            if (remaining < 200) break
            out.append("\n\n").append(fitLines(compact(section, 30), remaining))
        }
        return out.toString()
    }

    fun threadNames(traces: String, max: Int): List<String> =
        threads(traces).take(max).map { it.name.take(40) }

    // ── 内部 ──

    /** 单个线程块 */
    class ThreadSection(val lines: List<String>) {
        val header: String get() = lines.first()
        /**
         * Takes the text between the first two quotes, so "\"main\" prio=5 tid=1" gives main.
         */
        val name: String get() = header.substringAfter('"').substringBefore('"')
        val isMain: Boolean get() = header.startsWith("\"main\"")
        val tid: String? get() = Tid.find(header)?.groupValues?.get(1)
        val sysTid: String? get() = SysTid.find(header)?.groupValues?.get(1)
    }

    private val Tid = Regex("""\btid=(\d+)""")
    private val SysTid = Regex("""\bsysTid=(\d+)""")
    /**
     * Group 2 is the ART thread index, which is later compared with ThreadSection.tid, not sysTid.
     */
    private val HeldBy = Regex("""- waiting to lock <(0x[0-9a-fA-F]+)>.*held by thread (\d+)""")
    /**
     * Group 2 is the lock's class from "(a X)". It is an empty string when that part is absent.
     */
    private val WaitingOn = Regex("""- (?:waiting on|waiting to lock|parking to wait for) +<(0x[0-9a-fA-F]+)>(?: \(a ([^)]+)\))?""")

    /** 线程块：以 `"name"` 开头，空行结束；header 之后的非空行一律归该块。 */
    private fun threads(traces: String): List<ThreadSection> {
        val result = mutableListOf<ThreadSection>()
        var current: MutableList<String>? = null
        for (line in traces.lineSequence()) {
            // The section is registered before its lines arrive, and later add() calls fill the
            // same list. Lines outside any section are dropped, such as those before the first
            // header or after a blank line.
            if (line.startsWith("\"")) {
                current = mutableListOf(line)
                result += ThreadSection(current)
            } else if (line.isBlank()) {
                current = null
            } else {
                current?.add(line)
            }
        }
        return result
    }

    /** 「谁拿着主线程等待的锁」：最多返回 2 个线程 */
    private fun blockersOf(main: ThreadSection, sections: List<ThreadSection>): List<ThreadSection> {
        val others = sections.filter { it !== main }
        val out = LinkedHashSet<ThreadSection>()
        for (line in main.lines) {
            HeldBy.find(line)?.let { hit ->
                val tid = hit.groupValues[2]
                others.firstOrNull { it.tid == tid }?.let { out += it }
            }
            val waiting = WaitingOn.find(line) ?: continue
            val lock = waiting.groupValues[1]
            // A "waiting to lock" line matches both regexes, so the same holder can be found
            // twice; the set keeps one copy.
            others.firstOrNull { o -> o.lines.any { it.contains("- locked <$lock>") } }
                ?.let { out += it }
            // 等待的是 GLThreadManager 时没有明确的持锁线程，把所有 GLThread 都带上
            if ("GLThreadManager" in waiting.groupValues[2]) {
                others.filter { it.name.startsWith("GLThread") }.forEach { out += it }
            }
        }
        return out.take(2)
    }

    /**
     * 压缩单个线程块：保留前 [coreCap] 帧及本应用的 ART 帧，其余帧合并为一行省略计数；
     * 有 ART 帧时 native pc 帧最多留 3 条。
     */
    private fun compact(section: ThreadSection, coreCap: Int): String {
        val out = mutableListOf(section.header.take(160))
        var skipped = 0
        val hasArt = section.lines.any { it.trimStart().startsWith("at ") }
        // When ART frames are present, native frames are capped at 3 so the Java stack gets the
        // room. A stack that is only native may keep up to coreCap.
        val cap = if (hasArt) 3 else coreCap
        var taken = 0
        var corePc = 0
        var keepTail = true
        fun flushOmitted() {
            if (skipped > 0) out += "  …[$skipped frames]…"
            skipped = 0
        }
        for (line in section.lines.drop(1)) {
            val t = line.trimStart()
            when {
                t.startsWith("|") -> {
                    // 只保留 | state= 行
                    if (t.startsWith("| state=")) out += line.take(160)
                }
                t.startsWith("at ") || t.startsWith("native:") || AnrTraceSanitizer.isNativePcFrame(t) -> {
                    val allowAppTail = t.startsWith("at ")
                    // taken counts every frame, whether kept or not. For example, with 40 ART
                    // frames, frames 31 onward stay only if they mention com.yy.myuko.; the rest
                    // collapse into one "…[n frames]…" line.
                    keepTail = if (allowAppTail) {
                        taken < coreCap || t.contains("com.yy.myuko.")
                    } else {
                        taken < coreCap && corePc < cap
                    }
                    taken++
                    if (keepTail) {
                        if (!allowAppTail) corePc++
                        flushOmitted()
                        out += line.take(160)
                    } else {
                        skipped++
                    }
                }
                // Other lines, such as lock lines, are kept or dropped along with the frame before
                // them. Lines before the first frame are kept because keepTail starts true.
                keepTail -> out += line.take(160)
            }
        }
        flushOmitted()
        return out.joinToString("\n")
    }

    private fun findMain(
        sections: List<ThreadSection>,
        pid: Int,
        processName: String?,
    ): ThreadSection? {
        // Lookup order: a "main" header, then a thread whose sysTid equals pid, then a name match.
        sections.firstOrNull { it.isMain }?.let { return it }
        if (pid > 0) {
            sections.firstOrNull { it.sysTid == pid.toString() }?.let { return it }
        }
        // Names of 15 or more chars may be truncated task names, so a prefix or suffix of
        // processName also counts. Shorter names must match exactly.
        if (processName.isNullOrEmpty()) return null
        // 主线程别名：Linux task name 最多 15 字节
        return sections.firstOrNull { s ->
            s.name == processName ||
                (s.name.length >= 15 && (processName.endsWith(s.name) || processName.startsWith(s.name)))
        }
    }

    /** 按行填到 [cap] 个字符内，超出给省略标记（不在行中间硬切） */
    private fun fitLines(text: String, cap: Int): String {
        if (text.length <= cap) return text
        val out = StringBuilder()
        for (line in text.lines()) {
            // +10：本行之后还要留「\n…[cut]…」的位置
            if (out.length + line.length + 10 > cap) break
            if (out.isNotEmpty()) out.append('\n')
            out.append(line)
        }
        // The marker is added whenever the text was over cap. If not even the first line fitted,
        // the result is only the marker.
        out.append("\n").append("  …[cut]…")
        return out.toString()
    }
}
