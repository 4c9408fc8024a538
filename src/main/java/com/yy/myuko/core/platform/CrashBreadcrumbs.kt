/*
 * Keeps an in-memory trail of recent app events and per-key session tags, and turns a captured
 * list of them into short crash annotations. Writers call add or tag; each swaps an immutable
 * collection through an atomic reference and then invokes the optional persister. Readers take
 * snapshot, which puts tags first, and pass that list with the crash time to beforeCrash,
 * lifeTrail or sceneOf. Each of those three ignores crumbs stamped more than one second after the
 * crash. lifeMessage builds the "fg"/"bg" text that lifeTrail later splits at its first space.
 */
package com.yy.myuko.core.platform

import java.util.concurrent.atomic.AtomicReference

/**
 * 环形面包屑,最多保留 50 条事件,另按 key 保存会话级标签。
 * 写路径吞掉所有异常,不向调用线程传播。
 * 每次成功记录后调用 [setPersister] 设置的回调。
 */
object CrashBreadcrumbs {
    private const val MAX_ENTRIES = 50

    /**
     * updateAndGet may rerun its lambda under contention, so the new crumb, including its
     * timestamp, is built before the update and the lambda does nothing but build a new list.
     */
    private val entries = AtomicReference<List<Breadcrumb>>(emptyList())
    private val tags = AtomicReference<Map<String, Breadcrumb>>(emptyMap())

    /** 面包屑时间戳来源。 */
    @Volatile
    private var nowMs: () -> Long = { System.currentTimeMillis() }

    /** 每次成功记录后调用(异常安全边界内);平台层用于落盘持久化。 */
    @Volatile
    private var persister: (() -> Unit)? = null

    fun setPersister(persister: (() -> Unit)?) {
        CrashBreadcrumbs.persister = persister
    }

    fun add(kind: String, message: String) {
        runCatching {
            val crumb = Breadcrumb(nowMs(), kind, LogRedact.text(message).take(80))
            entries.updateAndGet { current ->
                // 满员时丢弃最旧的条目,为新条目腾出位置
                val trimmed = if (current.size >= MAX_ENTRIES) current.drop(current.size - MAX_ENTRIES + 1) else current
                // When 50 entries are held, drop(50 - 50 + 1) removes only the oldest, so the list
                // is back to 50 after the append.
                trimmed + crumb
            }
            // This runs after the new list is published, and inside runCatching, so any failure in
            // the persister is swallowed as well.
            persister?.invoke()
        }
    }

    /**
     * 会话级环境常量,按 key 只保留最新值。
     * 值不变时不更新也不调用持久化回调。
     */
    fun tag(key: String, value: String) {
        runCatching {
            // The dedupe below compares this truncated "key=value" text, so two long values that
            // share the first 80 characters count as unchanged.
            val message = "$key=$value".take(80)
            while (true) {
                val current = tags.get()
                // runCatching is inline, so this return leaves tag itself, which skips the
                // persister when the value is unchanged.
                if (current[key]?.message == message) return
                // A failed compareAndSet means another thread replaced the map after get, so the
                // loop rereads it and tries again.
                if (tags.compareAndSet(current, current + (key to Breadcrumb(nowMs(), "tag", message)))) break
            }
            persister?.invoke()
        }
    }

    /** 标签(按时间排序)+ 事件环,标签置于头部。 */
    fun snapshot(): List<Breadcrumb> = tags.get().values.sortedBy { it.atMs } + entries.get()

    /**
     * 崩溃时刻(容 1s 偏差)及之前的非 tag 面包屑:取最近 30 秒内的条数与 20 的较大者,
     * 从尾部截取;为空返回 null。
     */
    fun beforeCrash(crumbs: List<Breadcrumb>, crashAtMs: Long): List<Breadcrumb>? {
        val windowLow = crashAtMs - MAX_WINDOW_MS
        val after = crashAtMs + AFTER_SLOP_MS
        val eligible = crumbs.filter { it.kind != "tag" && it.atMs <= after }
        val recentCount = eligible.count { it.atMs >= windowLow }
        // Example: there are 50 eligible crumbs and 5 fall within 30 s, so the last 20 are
        // returned; if 35 fall within 30 s, the last 35 are returned.
        val result = eligible.takeLast(maxOf(recentCount, MIN_LINES))
        return result.ifEmpty { null }
    }

    /**
     * 前台生命周期消息体:"fg"/"bg",可附 " imp=重要度" 与 " mem=<memKb/1024>M"。
     * importance ≤0 或 memKb ≤0 时省略对应字段。
     */
    fun lifeMessage(foreground: Boolean, importance: Int?, memKb: Long?): String =
        buildString {
            append(if (foreground) "fg" else "bg")
            val imp = importance?.takeIf { it > 0 }
            if (imp != null) append(" imp=").append(imp)
            val mem = memKb?.takeIf { it > 0 }
            // Example: (false, 100, 204800) gives "bg imp=100 mem=200M". Integer division turns
            // memKb 1000 into "mem=0M".
            if (mem != null) append(" mem=").append(mem / 1024).append('M')
        }

    /**
     * 崩溃时刻(容 1s 偏差)及之前最后 ≤[window] 个 life 项的流转线,
     * 每项为 "首词@相对崩溃毫秒(其余部分)";无 life 项返回 null。
     */
    fun lifeTrail(crumbs: List<Breadcrumb>, crashAtMs: Long, window: Int = 4): String? {
        val after = crashAtMs + AFTER_SLOP_MS
        val life = crumbs.filter { it.kind == "life" && it.atMs <= after }
            .takeLast(window)
            .joinToString(",") { c ->
                val head = c.message.substringBefore(' ')
                val tail = c.message.substringAfter(' ', "")
                // Example: the message "bg imp=100" stamped 1500 ms before the crash gives
                // "bg@-1500(imp=100)". rel can be positive, up to 1000.
                val rel = c.atMs - crashAtMs
                "$head@$rel" + if (tail.isEmpty()) "" else "($tail)"
            }
        return life.ifEmpty { null }
    }

    /**
     * 崩溃场景打标,形如 "page=...;play=...;kernel=...;key=value..."。
     * 只看崩溃时刻(容 1s 偏差)及之前的面包屑,各类取最新一条;总长 ≤160 字;
     * 无内容返回 null。
     */
    fun sceneOf(crumbs: List<Breadcrumb>, crashAtMs: Long): String? {
        val baked = crumbs.filter { it.atMs <= crashAtMs + AFTER_SLOP_MS }
        val page = baked.lastOrNull { it.kind == "page" }?.message?.substringAfterLast("->")?.trim()
        val playBreadcrumb = baked.lastOrNull { it.kind == "play" }?.message
        val playLine = playBreadcrumb?.trim()
        // 内核优先取 engine 项 "->" 之后的首词,否则退回 play 行首词之后的部分
        val kernel = baked.lastOrNull { it.kind == "engine" }?.message
            ?.substringAfter("->")?.substringBefore(' ')?.trim()
            ?.ifEmpty { null } ?: playLine?.substringAfter(' ', "")?.trim()
        val playTag = playLine?.substringBefore(' ')?.ifEmpty { null }?.let { "play=$it" }
        val kernelTag = kernel?.ifEmpty { null }?.let { "kernel=$it" }
        // 标签按 "=" 前的 key 去重,同 key 保留最后一条
        val diagTags = baked.filter { it.kind == "tag" }
            .associateBy { it.message.substringBefore('=') }.values.map { it.message }
        val tokens = listOfNotNull(playTag, kernelTag) + diagTags
        // page 只使用其余标记剩下的长度,至少保留 12 字
        val pageTok = page?.takeIf { it.isNotEmpty() }?.let {
            // Each token is counted with its ';' separator. If used is 150, the page still gets 12
            // characters, so the joined text reaches 162 and the take(160) below cuts the last 2.
            val used = tokens.sumOf { t -> t.length + 1 }
            "page=$it".take(maxOf(160 - used, 12))
        }
        val scene = listOfNotNull(pageTok, *tokens.toTypedArray()).joinToString(";")
        return scene.ifEmpty { null }?.take(160)
    }

    private const val MIN_LINES = 20
    private const val MAX_WINDOW_MS = 30_000L
    private const val AFTER_SLOP_MS = 1_000L
}
