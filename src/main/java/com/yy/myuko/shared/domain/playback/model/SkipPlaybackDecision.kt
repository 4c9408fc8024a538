package com.yy.myuko.shared.domain.playback.model

/**
 * A decision is exactly one of four variants. None and ResetInvalidConfiguration carry no data and
 * exist as single shared instances with private constructors. SkipIntro and SkipOutro each carry a
 * target position in milliseconds.
 */
sealed interface SkipPlaybackDecision {

    data object None : SkipPlaybackDecision

    data object ResetInvalidConfiguration : SkipPlaybackDecision

    /**
     * The target is stored as given, with no range check, so negative values are kept.
     */
    // Equality needs the same variant and the same target. SkipIntro(5000) never equals
    // SkipOutro(5000), because equals first checks the class.
    data class SkipIntro(val targetPositionMillis: Long) : SkipPlaybackDecision

    /**
     * The target is stored as given, with no range check. Callers must keep it within the
     * media duration themselves.
     */
    data class SkipOutro(val targetPositionMillis: Long) : SkipPlaybackDecision
}
