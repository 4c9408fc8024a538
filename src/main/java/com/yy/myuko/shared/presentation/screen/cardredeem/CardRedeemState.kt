/*
 * Holds the card-redeem screen's inputs, queried card info, progress, last error and dialog flag
 * as one value, and isActionEnabled combines them. For example, a non-blank password in Idle with
 * no info or status 1 enables the action, while status 3, a RateLimitError, UnableToSubmit or a
 * running query disables it.
 */
package com.yy.myuko.shared.presentation.screen.cardredeem

import com.yy.myuko.business.base.rdic.maskCardValueForLog
import com.yy.myuko.shared.data.cardredeem.error.CardRedeemError
import com.yy.myuko.shared.data.cardredeem.model.CardRedeemInfoResponse

/**
 * 卡片兑换屏状态。
 *
 * 持有查询得到的卡片信息（[cardRedeemInfo]）和当前的 [cardRedeemUiState]。
 */
public data class CardRedeemState(
  public val cardId: String = "",
  public val cardPassword: String = "",
  public val cardRedeemInfo: CardRedeemInfoResponse? = null,
  public val cardRedeemUiState: CardRedeemUiState = CardRedeemUiState.Idle,
  public val cardRedeemError: CardRedeemError? = null,
  public val showConfirmDialog: Boolean = false,
) {
  // 卡片状态为 2、3、4 时不可操作
  public val isActionEnabled: Boolean
    get() =
      cardPassword.isNotBlank() &&
        cardRedeemUiState !is CardRedeemUiState.UnableToSubmit &&
        cardRedeemError !is CardRedeemError.RateLimitError &&
        cardRedeemUiState != CardRedeemUiState.QueryingInfo &&
        cardRedeemUiState != CardRedeemUiState.Redeeming &&
        cardRedeemInfo?.status !in setOf(2, 3, 4)

  /**
   * Replaces the data-class toString so logging a state masks cardId and cardPassword through
   * maskCardValueForLog, while the other fields print through their own toString.
   */
  override fun toString(): String =
    "CardRedeemState(" +
      "cardId=${cardId.maskCardValueForLog()}, " +
      "cardPassword=${cardPassword.maskCardValueForLog()}, " +
      "cardRedeemInfo=$cardRedeemInfo, " +
      "cardRedeemUiState=$cardRedeemUiState, " +
      "cardRedeemError=$cardRedeemError, " +
      "showConfirmDialog=$showConfirmDialog)"
}
