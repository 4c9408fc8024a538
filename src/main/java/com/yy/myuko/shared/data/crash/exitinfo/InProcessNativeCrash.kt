/*
 * Turns a line-based native crash report into a crash record, and downgrades that record to a
 * tombstone-style summary. parse first checks the header line. It then reads single-word tags into
 * a map until an end line, gathering every pc line into a list and switching to memory-map entries
 * after a maps line. It requires pid, time and signal and gives the other fields defaults. frames
 * puts the context PC and LR ahead of the pc list, drops adjacent repeats, caps the list at 32 and
 * resolves each address against the maps into a module path and a module-relative offset.
 */
package com.yy.myuko.shared.data.crash.exitinfo

import com.yy.myuko.shared.domain.crash.model.NativeFrame

/**
 * 进程内 native 崩溃记录，由 [parse] 从 `#myuko-ncrash v1` 文本读入。
 *
 * 与 tombstone 相比只有 signal/code/faultAddr/线程名与 native 栈；栈帧只填模块与模块内偏移，不做符号化。
 */
internal data class InProcessNativeCrash(
    /** 崩溃进程 pid。 */
    val pid: Int,
    /** 崩溃线程 tid。 */
    private val tid: Int,
    /** 毫秒时间戳。 */
    val timeMs: Long,
    /** 信号号（SIGSEGV/SIGABRT/...）。 */
    val signal: Int,
    /** 信号子码（si_code）。 */
    private val code: Int,
    /** 故障地址；code <= 0 时为 null。 */
    private val faultAddr: Long?,
    /** 崩溃线程名。 */
    private val threadName: String?,
    /** native 栈帧（相邻去重，最多 32 帧）。 */
    private val frames: List<NativeFrame>,
    /** 来源子进程后缀；null 表示主进程。由 [InProcessNativeCrashFiles.drain] 按文件名填。 */
    val subProcess: String? = null,
) {
    /**
     * 降格构建 [TombstoneSummary]：只填 signal/code/faultAddr/线程名/栈帧，abortMessage 为 null。
     */
    fun toSummary(): TombstoneSummary = TombstoneSummary(
        signal = signal,
        code = code,
        faultAddr = faultAddr,
        abortMessage = null,
        threadName = threadName,
        frames = frames,
    )

    companion object {
        /** 查找包含 [pc] 的映射段（无符号比较，区间为 [start, end)）。 */
        private fun find(maps: List<MapsEntry>, pc: Long): MapsEntry? =
            maps.firstOrNull {
                // Unsigned comparison keeps high addresses (negative as Long) in order. If ranges
                // overlap, the first matching entry wins.
                java.lang.Long.compareUnsigned(pc, it.start) >= 0 && java.lang.Long.compareUnsigned(pc, it.end) < 0
            }

        /**
         * 用 maps 把 PC 换算为 `pc - start + offset` 的模块内偏移，模块名取 [MapsEntry.displayPath]。
         * 未命中 → 裸 PC + "<unknown>"。
         */
        private fun frames(
            ctxPc: Long?,
            ctxLr: Long?,
            pcs: List<Long>,
            maps: List<MapsEntry>,
        ): List<NativeFrame> {
            // 相邻重复去掉，保留顺序
            val seq = mutableListOf<Long>()
            // PC and LR are added only when non-null, and parse already turns zero into null. A PC
            // equal to the first unwound pc collapses into one frame.
            for (pc in listOfNotNull(ctxPc, ctxLr) + pcs) {
                if (seq.lastOrNull() != pc) seq.add(pc)
            }
            // Repeats are removed before the cap, so 32 frames are kept after dedup. Example:
            // start 0x7000, offset 0x1000 and pc 0x7010 give relPc 0000000000001010. An unmapped
            // pc is printed unchanged.
            return seq.take(32).map { pc ->
                val mod = find(maps, pc)
                NativeFrame(
                    so = mod?.displayPath ?: "<unknown>",
                    function = null,
                    relPc = hexString16(if (mod != null) pc - mod.start + mod.offset else pc),
                    buildId = null,
                )
            }
        }

        /** 十六进制文本（可带 `0x` 前缀）→ Long，按无符号解析；空/非法 → null。 */
        private fun parseHex16ToLong(s: String): Long? {
            val v = s.trim().removePrefix("0x")
            if (v.isEmpty()) return null
            // Overflow past 16 hex digits or a non-hex character throws NumberFormatException,
            // which becomes null.
            return runCatching { java.lang.Long.parseUnsignedLong(v, 16) }.getOrNull()
        }

        // Formatted as unsigned so -1 prints as ffffffffffffffff instead of with a minus sign.
        private fun hexString16(v: Long): String = v.toULong().toString(16).padStart(16, '0')

        /**
         * 解析进程内 native 崩溃文本 → [InProcessNativeCrash]；首行不匹配 / pid/time/signal 缺失 → null。
         */
        fun parse(text: String): InProcessNativeCrash? {
            val lines = text.lineSequence().toList()
            // The header must be exactly the first line. Any other first line rejects the whole
            // text.
            if (lines.firstOrNull() != "#myuko-ncrash v1") return null

            val simple = mutableMapOf<String, String>()
            val pcs = mutableListOf<Long>()
            val maps = mutableListOf<MapsEntry>()
            var inMaps = false
            for (line in lines.drop(1)) {
                // Lines after the first end line are ignored. If there is no end line, every line
                // is read.
                if (line == "end") break
                // Once maps is seen, every later line is read as a maps entry and unparsable ones
                // are skipped, so tags placed after it are never read.
                if (inMaps) {
                    MapsEntry.parse(line)?.let { maps += it }
                    continue
                }
                if (line == "maps") { inMaps = true; continue }
                // The tag runs up to the first space and the value is the rest, or empty if there
                // is no space. A repeated tag overwrites the earlier one, except pc, which
                // accumulates in order.
                val tag = line.substringBefore(' ')
                val value = line.substringAfter(' ', "")
                if (tag == "pc") {
                    parseHex16ToLong(value)?.let { pcs += it }
                } else {
                    simple[tag] = value
                }
            }

            // A missing or non-numeric pid, time_ms or signal rejects the record. code and tid
            // fall back to 0 and pid.
            val pid = simple["pid"]?.toIntOrNull() ?: return null
            val timeMs = simple["time_ms"]?.toLongOrNull() ?: return null
            val signal = simple["signal"]?.toIntOrNull() ?: return null
            val code = simple["code"]?.toIntOrNull() ?: 0
            val ctxPc = simple["ctx_pc"]?.let { parseHex16ToLong(it) }?.takeIf { it != 0L }
            val ctxLr = simple["ctx_lr"]?.let { parseHex16ToLong(it) }?.takeIf { it != 0L }
            val tid = simple["tid"]?.toIntOrNull() ?: pid
            // The fault address is kept only when code > 0. A missing code defaults to 0, so the
            // address is dropped in that case as well.
            val faultAddr = simple["fault"]?.let { parseHex16ToLong(it) }?.takeIf { code > 0 }
            val threadName = simple["thread"]?.takeIf { it.isNotBlank() }

            return InProcessNativeCrash(
                pid = pid,
                tid = tid,
                timeMs = timeMs,
                signal = signal,
                code = code,
                faultAddr = faultAddr,
                threadName = threadName,
                frames = frames(ctxPc, ctxLr, pcs, maps),
            )
        }
    }
}
