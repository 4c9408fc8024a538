/*
 * Snapshot of the task center: coin balance, VIP state, redeem target, task list and sign-in
 * progress.
 */
package com.yy.myuko.shared.domain.welfare.model

data class TaskCenterInfo(
    val coinBalance: Long,               // 播币余额
    val vipStatus: Int,
    val vipLabel: String,               // 会员状态文字
    val vipExpireTime: String,          // 到期时间
    val redeemTargetCoins: Long,         // 兑换目标播币数
    val redeemTargetLabel: String,      // 显示标签
    val tasks: List<WelfareTask>,        // 任务列表
    val todaySigned: Boolean,            // 今日是否已签到
    val currentSignDays: Int,            // 当前签到天数
    val continuousSignDays: Int = 0,
    val viewCredit: Long = 0,
    val isOfflineSkeleton: Boolean = false
)
