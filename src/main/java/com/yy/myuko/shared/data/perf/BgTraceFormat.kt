/*
 * Formats background trace samples as one-line `event=...` log records. messageKey normalizes
 * dispatch log lines into keys, a Counter tallies them per window, and drainSummary reports the
 * window. newThreads diffs a thread snapshot against known ids, and threadLine and threadSummary
 * format the result. The Counter holds the mutable state here and may be fed and drained from
 * different threads.
 */
package com.yy.myuko.shared.data.perf

/**
 * bg 线程栈采样的纯逻辑：采样线程差量 / 行格式化 / 主线程 message 摘要。
 */
object BgTraceFormat {

    /** 类名形前缀（`[\w.$]+`），[messageKey] 用它截取目标与消息类。 */
    private val classLike = Regex("^[\\w.$]+")

    /**
     * 把一条 `>>>>> Dispatching to ` 日志行归一成 `目标|消息类|耗时` 形式的 key，非 dispatch 行返回 null。
     * 目标照抄行内写法：`Handler (name) {hex}` 取括号内的 name，否则取行首的类名形前缀；
     * 无法解析的消息类或耗时记 `?`。
     */
    fun messageKey(line: String): String? {
        if (!line.startsWith(">>>>> Dispatching to ")) return null
        val rest = line.substring(">>>>> Dispatching to ".length) // "<target> <h> <what>: <ms-token>"
        val target: String
        val afterTarget: String
        // Example: `Handler (android.app.ActivityThread$H) {abc} null: 112` gives target
        // `android.app.ActivityThread$H`, afterTarget `null: 112`, and key
        // `android.app.ActivityThread$H|null|112`.
        if (rest.startsWith("Handler (")) {
            val end = rest.indexOf(')')
            if (end < 0) return null
            target = rest.substring("Handler (".length, end)
            val closeIdx = rest.indexOf("} ", end)
            // If no `} ` follows the closing paren, the trimmed text after `)` is used instead.
            afterTarget = if (closeIdx >= 0) rest.substring(closeIdx + 2) else rest.substring(end + 1).trim()
        } else {
            val cls = classLike.find(rest)?.value ?: return null
            target = cls
            // If there is no space after the class name, afterTarget is empty, so both the message
            // class and the duration become `?`.
            afterTarget = rest.substringAfter(' ', "") // `<h> <what>: <ms>`
        }
        // 取最后一个 `": "` 为耗时 token 起点，其前部分的类名形前缀为消息类。
        val msCut = afterTarget.lastIndexOf(": ")
        // A token like `12ms` is cut to `12`; a token that starts with a non-digit, such as `abc`,
        // cuts to empty and becomes `?`.
        val ms = if (msCut >= 0) {
            val token = afterTarget.substring(msCut + 2).trim()
            // 截到首个非数字/'-' 字符
            val endMs = token.indexOfFirst { !it.isDigit() && it != '-' }
            (if (endMs < 0) token else token.substring(0, endMs)).ifEmpty { "?" }
        } else {
            "?"
        }
        val head = if (msCut >= 0) afterTarget.substring(0, msCut) else afterTarget // "<h> <what>"
        val what = classLike.find(head.trim())?.value ?: "?"
        return "$target|$what|$ms"
    }

    /** 返回 id 不在 [knownIds] 中的线程。 */
    fun newThreads(knownIds: Set<Long>, now: List<BgTraceThread>): List<BgTraceThread> =
        now.filter { it.id !in knownIds }

    /**
     * 新线程行：栈最多取前 8 帧、以 ` <- ` 连接；缺 group 或空栈记 `-`。
     */
    fun threadLine(t: BgTraceThread): String {
        val name = t.name
        val group = t.group ?: "-"
        val stack = t.frames.take(8).joinToString(" <- ")
        return "event=perf_bgtrace_thread name=$name group=$group stack=${stack.ifEmpty { "-" }}"
    }

    fun threadSummary(total: Int, newCount: Int, goneCount: Int): String =
        "event=perf_bgtrace_threads total=$total new=$newCount gone=$goneCount"

    /**
     * dispatch 统计窗口：按 key 累计次数；[record] 与 [drainSummary] 可在不同线程调用，统计表由锁保护。
     */
    class Counter {
        private val lock = Any()
        private val counts = HashMap<String, Int>()
        private var total = 0

        fun record(key: String) = synchronized(lock) {
            counts[key] = (counts[key] ?: 0) + 1
            total += 1
        }

        /**
         * 取走本窗口统计并清零，产出消息摘要行。top 项形如 `key*次数`，按次数降序
         * （tie 按 key），最多 [top] 条；无消息时仍产出一行。
         */
        fun drainSummary(windowMs: Long, top: Int = 15): String {
            // The copy and the reset share one critical section, so a record cannot land between
            // them and be lost; sorting and formatting run outside the lock.
            val (entries, windowTotal) = synchronized(lock) {
                val snapshot = counts.toList()
                val totalNow = total
                counts.clear()
                total = 0
                snapshot to totalNow
            }
            // For example, counts a=3, b=5, c=3 with top=2 give `b*5;a*3`, while distinct still
            // counts all three keys.
            val topText = entries
                .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
                .take(top)
                .joinToString(";") { "${it.first}*${it.second}" }
            return "event=perf_bgtrace_msgs window_ms=$windowMs total=$windowTotal distinct=${entries.size} top=$topText"
        }
    }
}
