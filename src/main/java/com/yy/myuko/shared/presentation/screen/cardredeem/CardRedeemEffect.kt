/*
 * One-shot results the card-redeem screen reacts to: a toast carrying a success flag, or leaving
 * the screen.
 */
package com.yy.myuko.shared.presentation.screen.cardredeem

public sealed interface CardRedeemEffect {
  public data class ShowToast(
    public val message: String,
    public val succeed: Boolean,
  ) : CardRedeemEffect

  public data object NavigateBack : CardRedeemEffect
}
