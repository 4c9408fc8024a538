package com.yy.myuko.shared.domain.download.model

/**
 * 下载配额数据（按天限额）
 */
data class DownloadQuota(
    /** 每日限额 */
    val dailyLimit: Int,
    /** 今日已使用数 */
    val usedToday: Int,
    /** 今日剩余可下载数 */
    val remainToday: Int,
    /** VIP 标志 */
    val isVip: Boolean,
    /** 配额不限量 */
    val vipUnlimited: Boolean,
) {
    /** 剩余可下载数（不限量时返回 Int.MAX_VALUE，否则不小于 0） */
    val remaining: Int get() = if (vipUnlimited) Int.MAX_VALUE else remainToday.coerceAtLeast(0)

    /** 是否不限量 */
    val isUnlimited: Boolean get() = vipUnlimited

    /** 是否已耗尽配额（不限量时恒 false） */
    val isExhausted: Boolean get() = !vipUnlimited && remainToday <= 0

    /** 是否临近告急（剩余 1~3；不限量时恒 false） */
    val isLowRemaining: Boolean get() = !isUnlimited && remaining in 1..3
}
