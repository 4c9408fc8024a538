/*
 * Outcome of an exchange attempt, either a success message or a failure message.
 */
package com.yy.myuko.shared.presentation.component.exchange

sealed interface EffectExchangeResult {
    data class Success(val message: String) : EffectExchangeResult

    data class Failure(val message: String, val coinShort: Boolean = false) : EffectExchangeResult
}
