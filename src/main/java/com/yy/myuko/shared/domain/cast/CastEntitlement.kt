/*
 * Holds the server's cast-quota snapshot. remainingSecondsAt turns the remainSeconds snapshot into
 * a live countdown by subtracting the whole seconds that have passed since serverTsMs.
 */
package com.yy.myuko.shared.domain.cast

/** 服务端授予的投屏权益快照。
 *  纯数据结构，无 Android/平台依赖，commonMain。 */
data class CastEntitlement(
    val canCast: Boolean,
    val unlimited: Boolean,
    val dailyLimit: Long,
    val usedToday: Long,
    val remainToday: Long,
    val isVip: Boolean,
    val vipLevelName: String,
    val action: String,
    val watchAdAvailable: Boolean,
    val adTaskCode: String,
    val adRewardMinutes: Long,
    val adDailyLimit: Int,
    /** 以 serverTsMs 起算的剩余秒快照；null=服务端未下发。 */
    val remainSeconds: Long? = null,
    /** 本次响应的服务端毫秒时间戳(倒计时基准锚)。0=未知。 */
    val serverTsMs: Long = 0L,
    /** 剩余归零复位的服务端绝对毫秒时间戳。null=未知。 */
    val resetAtMs: Long? = null,
) {
    /** 基于服务端快照+本地时钟推进的实时剩余秒，结果钳位在 0..86400：
     *  nowClientMs 仅用于算自快照以来的流逝(serverTsMs 未知时不扣减)；返回 null=未下发快照；unlimited 时返回 -1(不倒计时)。 */
    fun remainingSecondsAt(nowClientMs: Long): Long? {
        val snap = remainSeconds ?: return null
        // The null check runs first, so an unlimited entitlement without a snapshot returns null,
        // not -1.
        if (unlimited) return -1L
        val base = serverTsMs.takeIf { it > 0 }
        // For example, snap 600, serverTsMs 1_000_000 and now 1_005_500 give 5 elapsed seconds and
        // a result of 595. A client clock behind the server counts as 0 elapsed.
        val elapsedSec = if (base != null) ((nowClientMs - base).coerceAtLeast(0L)) / 1000L else 0L
        return (snap - elapsedSec).coerceAtLeast(0L).coerceAtMost(86_400L)
    }
}
