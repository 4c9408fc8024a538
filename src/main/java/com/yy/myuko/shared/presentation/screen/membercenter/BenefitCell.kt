package com.yy.myuko.shared.presentation.screen.membercenter

/** One cell of the benefit comparison table: not included, included, or included with a text. */
sealed interface BenefitCell {
    data object Dash : BenefitCell

    data object Check : BenefitCell

    data class Text(val text: String) : BenefitCell
}
