/*
 * A storage contract for one optional cutoff time; null means none has been stored.
 */
package com.yy.myuko.shared.data.security.integrity

/** 「建议去官方」弹窗确认后的持久抑制截止时刻（毫秒）。 */
interface OfficialGuideDismissStore {
    fun suppressedUntilMs(): Long?

    fun setSuppressedUntilMs(untilMs: Long)
}
