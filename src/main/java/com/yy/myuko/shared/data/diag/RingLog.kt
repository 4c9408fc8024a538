package com.yy.myuko.shared.data.diag

import co.touchlab.kermit.Severity
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * **诊断 FIFO 日志缓冲**。唯一日志入口 [append]：格式化为
 * `MM-DD HH:MM:SS.mmm L/tag: msg`（级别取首字母），同时入内存尾部缓冲与待刷清单。
 * [flush] 把待刷行批量追加进存储态环形日志文件（[store]）。
 *
 * 仅在文件可用时写入 ≥ [Severity.Info] 事件（Debug/Verbose 只进内存尾部，免刷盘爆量）。
 *
 * **刷盘容错 + `fileUsable`**：存储态写入抛错**不向上抛出**——改为**吞掉**并置
 * [fileUsable] = false，此后日志只走内存尾部。
 *
 * **内存保护**：正文超 4×[maxLineChars] 先截断、格式化行超 [maxLineChars] 截断、内存尾部 ≤ [memoryLines] 行。
 *
 * **延迟脱敏**：[deferRedact] 为 true 或条目不入待刷清单时，[append] 只保存原文，格式化 + 脱敏推迟到
 * [linesOf]（经 [flush] / [memorySnapshot]）。待刷清单由空转非空时调 [onFirstPending]，
 * 凑满 [flushBatch] 条再调 [onBatchReady]。
 *
 * @param redact 脱敏函数默认走 [DiagRedact]；测试可注入恒等。
 * @param now 条目时间戳（epoch ms），格式化时按 [timeZone] 渲染。
 * @param flushBatch 待刷行攒到此数即调 [onBatchReady]。
 * @param onBatchReady 待刷行达 [flushBatch] 时的回调。
 * @param onFirstPending 待刷清单由空转非空时的回调。
 */
class RingLog(
    private val store: RingLogStore?,
    private val memoryLines: Int = 2000,
    private val maxLineChars: Int = 1024,
    private val flushBatch: Int = 32,
    private val redact: (String) -> String = DiagRedact::line,
    private val now: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val timeZone: TimeZone = TimeZone.currentSystemDefault(),
    private val onBatchReady: () -> Unit = {},
    private val onFirstPending: () -> Unit = {},
    private val deferRedact: Boolean = false,
) {
    // 存储态文件是否可用；写失败或试探失败后置假
    @Volatile
    var fileUsable: Boolean = store != null
        private set

    // 是否已试探过存储态文件（[markFileProbed] 置真；无存储态时初始即为真）
    @Volatile
    var fileProbed: Boolean = store == null
        private set

    // 行队列条目：[line] 为已格式化 + 脱敏的成品；为 null 时 [body] 存待处理原文，
    // 由 [linesOf] 补算 [line] 后把 [body] 置空。
    class Entry(
        val severity: Severity,
        val tag: String,
        val at: Long,
        var body: String?,
        var line: String?,
    )
    // 内存尾部（环形，优先读）
    private val memory = ArrayDeque<Entry>()
    // 待刷清单（未落盘行，由 [flush] 一次写入）
    private val pending = ArrayList<Entry>()
    // Guards memory, pending and the body/line fields of every Entry.
    private val lock = Any()

    // 串行 [flush]；与 [lock] 分开，使脱敏与文件写不持 [lock]
    private val flushLock = Any()

    private fun pad(n: Int) = n.toString().padStart(2, '0')

    // 纯格式化：`月-日 时:分:秒.毫秒 级别/tag: msg`，时间由 [at] 按 [timeZone] 渲染；超 [maxLineChars] 截断加省略号
    private fun format(severity: Severity, tag: String, at: Long, message: String): String {
        val ldt = Instant.fromEpochMilliseconds(at).toLocalDateTime(timeZone)
        /**
         * substring(5) drops the "yyyy-" of the ISO date and keeps MM-DD; 7_000_000 ns renders as
         * "007".
         */
        val ts = "${ldt.date.toString().substring(5)} ${pad(ldt.hour)}:${pad(ldt.minute)}:${pad(ldt.second)}.${(ldt.nanosecond / 1_000_000).toString().padStart(3, '0')}"
        val line = "$ts ${severity.name.first()}/$tag: $message"
        /**
         * Keeps the result exactly maxLineChars long, e.g. 1023 chars plus the ellipsis for 1024.
         */
        return if (line.length <= maxLineChars) line else line.take(maxLineChars - 1) + "…"
    }

    // 脱敏后格式化；脱敏抛错时以 `[redact failed]` 代替正文
    private fun render(severity: Severity, tag: String, at: Long, body: String): String = format(severity, tag, at, runCatching { redact(body) }.getOrDefault("[redact failed]"))

    // 分两步持 [lock]：先读快照，锁外补算缺失的行，再回写缓存并丢弃原文
    private fun linesOf(entries: List<Entry>): List<String> {
        val snapshots = synchronized(lock) {
            entries.map { it.line to it.body }
        }
        val missingLine = snapshots.map { it.first == null }
        val rendered = entries.mapIndexed { index, entry ->
            snapshots[index].first ?: render(entry.severity, entry.tag, entry.at, snapshots[index].second ?: "")
        }
        synchronized(lock) {
            entries.forEachIndexed { index, entry ->
                if (missingLine[index] && entry.line == null) {
                    entry.line = rendered[index]
                    entry.body = null
                }
            }
        }
        return rendered
    }

    /**
     * 写入一条日志。
     *
     * 条目入内存尾部（裁到 [memoryLines]）；文件可用且 **≥ Info** 时再入待刷清单。
     * 未开 [deferRedact] 时待刷条目在此即格式化 + 脱敏，其余条目只存原文。
     * 待刷清单由空转非空→[onFirstPending]；攒满 [flushBatch] 条→[onBatchReady]。
     */
    fun append(severity: Severity, tag: String, message: String, throwable: Throwable?) {
        val full = throwable?.let { message + " | " + it.stackTraceToString() } ?: message
        // 截断原文，免巨堆栈占用无界内存
        val body = if (full.length > maxLineChars * 4) full.take(maxLineChars * 4) else full
        val at = now()
        val toFile = fileUsable && severity >= Severity.Info
        // Rendering happens before taking lock, so redact never runs under it.
        val entry = if (toFile && !deferRedact) {
            Entry(severity, tag, at = at, body = null, line = render(severity, tag, at, body))
        } else {
            Entry(severity, tag, at = at, body = body, line = null)  // 格式化 + 脱敏推迟到 [linesOf]
        }
        val firstPending: Boolean
        val reachedBatch: Boolean
        synchronized(lock) {
            val wasEmpty = pending.isEmpty()
            memory.addLast(entry)
            while (memory.size > memoryLines) memory.removeFirst()
            if (toFile) {
                pending.add(entry)
                // Stays true on every later append while pending holds at least flushBatch
                // entries, not only the one that reaches it.
                reachedBatch = pending.size >= flushBatch
            } else {
                reachedBatch = false
            }
            // Decided under lock so only one caller sees the empty-to-non-empty change. Callbacks
            // run after the lock is released, so they may call flush.
            firstPending = wasEmpty && pending.isNotEmpty()
        }
        if (firstPending) {
            onFirstPending()  // 待刷清单由空转非空
        }
        if (reachedBatch) {
            onBatchReady()  // 攒满一批
        }
    }

    /**
     * 把**待刷清单**一次追加进存储态环形日志文件；返回实际写入行数。持 [flushLock] 串行。
     * 清单空 / 无存储态 → 0；写失败吞掉、置 [fileUsable] = false 并返回 0。
     */
    fun flush(): Int = synchronized(flushLock) {
        val taken = synchronized(lock) {
            if (pending.isEmpty()) {
                return 0
            }
            val copy = pending.toList()
            pending.clear()
            copy
        }
        // Entries are already out of pending, so appends made during rendering go into the next
        // flush.
        val lines = linesOf(taken)
        val file = store ?: return 0
        runCatching {
            file.append(lines)
            lines.size
        }.getOrElse {
            // 写失败吞为内存降级
            fileUsable = false
            0
        }
    }

    /**
     * 记录存储态文件的试探结果；失败时置 [fileUsable] = false 并清空待刷清单。
     */
    fun markFileProbed(usable: Boolean) {
        if (!usable) {
            fileUsable = false
            // 待刷条目本已在内存尾部，这里只清空清单
            synchronized(lock) {
                pending.clear()
            }
        }
        fileProbed = true
    }

    /** 内存尾部快照（已格式化 + 脱敏的行）。 */
    fun memorySnapshot(): List<String> = linesOf(synchronized(lock) { memory.toList() })

    /**
     * **先 [flush]、再取末 [maxChars] 字符**：存储态可用且非空时取存储态文件内容，
     * 否则取内存尾部。已是脱敏行，直返不再处理。
     */
    fun tail(maxChars: Int): String {
        flush()
        // A readAll failure falls back to the memory tail.
        val file = if (fileUsable) runCatching { store?.readAll() }.getOrNull() else null
        val src = if (!file.isNullOrEmpty()) file else memorySnapshot().joinToString(separator = "\n", postfix = "\n")
        if (src.length <= maxChars) return src
        // 按末 K 字符截，跳过可能被切半的首行
        var s = src.substring(src.length - maxChars)
        val nl = s.indexOf('\n')
        // Example: src "abc\ndefgh\nij\n", maxChars 8 → "efgh\nij\n" → "ij\n". A cut piece whose
        // only newline is its last char is kept whole.
        if (nl >= 0 && nl < s.length - 1) s = s.substring(nl + 1)
        return s
    }

    /** **待刷清单当前是否非空**。 */
    fun hasPending(): Boolean = synchronized(lock) { pending.isNotEmpty() }

    companion object
}
