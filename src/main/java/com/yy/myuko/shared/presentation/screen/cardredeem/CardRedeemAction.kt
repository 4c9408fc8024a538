/*
 * Lists the intents the card-redeem screen can send: going back, editing card id or password,
 * querying info, and dismissing or confirming redemption.
 */
package com.yy.myuko.shared.presentation.screen.cardredeem

public sealed interface CardRedeemAction {
  public data object Back : CardRedeemAction

  public data class CardIdChanged(
    public val cardId: String,
  ) : CardRedeemAction {
    /**
     * Only the length is printed, so the typed card id stays out of logs.
     */
    override fun toString(): String = "CardIdChanged(cardId=<长度 ${cardId.length}>)"
  }

  public data class CardPasswordChanged(
    public val cardPassword: String,
  ) : CardRedeemAction {
    /**
     * Same masking as the card id, hiding the password itself.
     */
    override fun toString(): String = "CardPasswordChanged(cardPassword=<长度 ${cardPassword.length}>)"
  }

  public data object QueryInfo : CardRedeemAction

  public data object DismissConfirmDialog : CardRedeemAction

  public data object ConfirmRedeem : CardRedeemAction
}
