package com.yy.myuko.shared.presentation.screen.welfare.hub

import androidx.compose.runtime.Stable

import com.yy.myuko.shared.domain.welfare.model.WelfareActivity

/**
 * 福利聚合页 UI 状态。初始 `isLoading=true`。
 *
 * @param activities 活动列表
 * @param totalActivities 活动总数
 * @param promoCodeDialogActivity 兑换码对话框对应的活动,为空时不显示
 * @param claimingActivityId 当前正在领取的活动 ID
 */
@Stable
data class WelfareHubState(
    val isLoading: Boolean = true,
    val activities: List<WelfareActivity> = emptyList(),
    val totalActivities: Int = 0,
    val promoCodeDialogActivity: WelfareActivity? = null,
    val claimingActivityId: String? = null,
)
