/*
 * Holds the track's milestone nodes together with its progress fraction.
 */
package com.yy.myuko.shared.presentation.screen.welfare

data class SignInMilestoneTrackUi(
    val nodes: List<SignInMilestoneNodeUi>,
    val progressFraction: Float,
)
