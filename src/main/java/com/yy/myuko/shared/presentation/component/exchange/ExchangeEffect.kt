package com.yy.myuko.shared.presentation.component.exchange

/** One-off effects of the coin exchange. */
sealed interface ExchangeEffect {
    data class ShowMessage(val message: String) : ExchangeEffect

    /** The exchange went through; [message] is the server's text. */
    data class ExchangeSuccess(val message: String) : ExchangeEffect
}
