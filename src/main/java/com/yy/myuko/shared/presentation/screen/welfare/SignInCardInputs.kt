package com.yy.myuko.shared.presentation.screen.welfare

import com.yy.myuko.shared.domain.welfare.model.SignInCalendar

/**
 * Inputs the sign-in card is derived from. [calendar] may be null.
 */
data class SignInCardInputs(
    val calendar: SignInCalendar?,
    /** Whether today has been signed. */
    val todaySigned: Boolean,
    /** Number of consecutive signed days. */
    val continuousSignDays: Int,
)
