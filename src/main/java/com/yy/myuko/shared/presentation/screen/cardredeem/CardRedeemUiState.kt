package com.yy.myuko.shared.presentation.screen.cardredeem

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * 卡片兑换屏的界面状态。
 *
 * - Idle 闲置态
 * - QueryingInfo 查询卡片信息中
 * - Redeeming 兑换中
 * - UnableToSubmit 提交受限，timeout 默认 5 分钟
 */
public sealed interface CardRedeemUiState {
  public data object Idle : CardRedeemUiState

  public data object QueryingInfo : CardRedeemUiState

  public data object Redeeming : CardRedeemUiState

  /**
   * This is the only state with data, so isActionEnabled checks it with !is rather than equality.
   * The lockout defaults to 5 minutes.
   */
  public data class UnableToSubmit(
    public val timeout: Duration = 5.toDuration(DurationUnit.MINUTES),
  ) : CardRedeemUiState
}
