package com.yy.myuko.shared.presentation.screen.welfare

/**
 * The primary sign-in button.
 */
data class SignInPrimaryButtonUi(
    val kind: SignInPrimaryButtonKind,
    val text: String,
    val enabled: Boolean,
    val isLoading: Boolean,
    val click: SignInPrimaryButtonClick,
    /** Whether the reward amount is shown after the text. */
    val showsRewardAmount: Boolean,
)
