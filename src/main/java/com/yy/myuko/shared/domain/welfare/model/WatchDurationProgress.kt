package com.yy.myuko.shared.domain.welfare.model

/**
 * 观看时长进度与奖励领取结果。
 *
 * @property watchedSeconds 当前已累计观看时长（秒）。
 * @property targetSeconds 奖励门槛（秒）。
 * @property granted 是否已发放过奖励。
 * @property rewardType 奖励类型。
 * @property rewardAmount 奖励数量。
 * @property counted 是否已计入累计。
 */
data class WatchDurationProgress(
    val watchedSeconds: Int,
    val targetSeconds: Int,
    val granted: Boolean,
    val rewardType: WatchDurationRewardType,
    val rewardAmount: Long,
    val counted: Boolean,
)
