package com.yy.myuko.shared.presentation.screen.welfare

/** One milestone marker on the track. */
data class SignInMilestoneNodeUi(
    val day: Int,
    val rewardText: String,
    /** Whether the reward is coins. */
    val isCoin: Boolean,
    val achieved: Boolean,
)
