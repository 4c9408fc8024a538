/*
 * Times the named steps of one construction against a clock read once at creation, then reports
 * them and the total in one line.
 */
package com.yy.myuko.shared.presentation.screen.episode

/**
 * 单次构造的分段计时器。
 * [line] 产出一条 `event=vm_ctor_seg ...` 结构化行。
 */
class EpisodeVmCtorSegments(
    private val nowMs: () -> Long = defaultCtorClock(),
) {
    private val originMs = nowMs()
    private var lastMs = 0L
    private val parts = StringBuilder()

    fun mark(name: String) {
        val cur = nowMs() - originMs
        // Each segment is the time since the previous mark; marks at 5 and 12 ms give 5 and 7,
        // with bodyMs=12.
        parts.append(' ').append(name).append('=').append(cur - lastMs)
        lastMs = cur
    }

    fun line(warmupState: String = EpisodeVmCtorWarmup.stateLabel()): String =
        "event=vm_ctor_seg$parts bodyMs=$lastMs warmup=$warmupState"
}
