/*
 * Keeps the last remembered deny reason from ad-gate answers for each slot, with its timestamp, so
 * callers can look it up while it is still fresh. record writes or clears a slot's entry and then
 * passes every answer to an optional listener. rememberedReason reads an entry only inside an age
 * window, and clear wipes every slot.
 */
package com.yy.myuko.shared.domain.ad

import java.util.Locale

/**
 * 按 slot 记录最近一次 AdGate 否决原因（带时间戳），供在有效窗口内查询。
 */
object AdGateDenyMemo {

    /** 否决条目：原因 + 否决发生时刻(epoch ms)，供 [rememberedReason] 判新鲜。 */
    data class Entry(val reason: String, val atEpochMs: Long)

    /**
     * 同槽最近一次否决原因表。写入建新映射再整体替换，故读端永远见一致快照。
     */
    @Volatile
    private var entries: Map<String, Entry> = emptyMap()

    /** 否决时直接记录的原因（按小写比较）；其余原因仅在配额耗尽时记录。 */
    private val rememberableReasons: Set<String> = setOf(
        "vipadfree",
        "disabled",
        "noplacement",
        "userlimit",
        "dailylimit",
        "devicelimit",
    )

    /**
     * 记一次路由答案：放行或原因不可记录时清除同槽旧记录；否决且原因可记录或配额耗尽时记下。
     * 随后通知 [answerListener]，其抛出的异常被吞掉。
     */
    fun record(
        slotCode: String,
        shouldShow: Boolean,
        denyReason: String,
        quotaExhausted: Boolean,
        atEpochMs: Long,
    ) {
        /**
         * For example, with shouldShow false, "DailyLimit" is kept as written because it matches
         * after lowercasing, an empty reason with quotaExhausted true becomes "quotaExhausted",
         * and an unlisted reason without exhaustion gives null, which clears the slot.
         */
        val reason = if (shouldShow) {
            null
        } else if (denyReason.lowercase(Locale.ROOT) in rememberableReasons) {
            denyReason
        } else if (quotaExhausted) {
            // 配额耗尽但原因为空时记内置标签
            denyReason.ifEmpty { "quotaExhausted" }
        } else {
            null
        }
        /**
         * The lock makes writers take turns so two concurrent records cannot drop each other's
         * slot; readers skip it and see whichever map was published last.
         */
        synchronized(this) {
            val next = entries - slotCode
            entries = if (reason != null) next + (slotCode to Entry(reason, atEpochMs)) else next
        }
        answerListener?.let { listener -> runCatching { listener(slotCode, shouldShow, denyReason) } }
    }

    /**
     * 同槽最近一次否决原因；仅取 [atMs] 毫秒内记录的，负年龄(时钟异常)亦判过期。
     */
    fun rememberedReason(slotCode: String, atMs: Long, nowEpochMs: Long): String? {
        val entry = entries[slotCode] ?: return null
        val ageMs = nowEpochMs - entry.atEpochMs
        // For example, for an entry recorded at 1000 with atMs 500, now 1400 gives age 400 and
        // returns the reason, while now 1600 (age 600) or 900 (age -100) returns null.
        return entry.reason.takeIf { ageMs in 0..atMs }
    }

    /** 清空全部记录。 */
    fun clear() {
        entries = emptyMap()
    }

    /** 每笔 [record] 后原样回调 slotCode/shouldShow/denyReason。 */
    @Volatile
    private var answerListener: ((slotCode: String, shouldShow: Boolean, denyReason: String) -> Unit)? = null

    fun setAnswerListener(answerListener: ((slotCode: String, shouldShow: Boolean, denyReason: String) -> Unit)?) {
        this.answerListener = answerListener
    }
}
