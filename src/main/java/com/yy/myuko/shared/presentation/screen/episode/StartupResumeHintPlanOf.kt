package com.yy.myuko.shared.presentation.screen.episode

/**
 * The startup hint for a preparing attempt, in the same order as its continue-watching lookup: a
 * positive start position is known (exact unless it came from a different recovery checkpoint);
 * an attempt that will look up history shows the history hint; anything else shows none.
 */
fun startupResumeHintPlan(preparing: PlaybackState.Preparing): StartupResumeHintPlan = when {
    preparing.startWith > 0L -> StartupResumeHintPlan.Known(
        preparing.startWith,
        preparing.sourceRecoveryCheckpointMs == null || preparing.sourceRecoveryCheckpointMs == preparing.startWith,
    )

    preparing.cause == ResolveCause.FirstPlay ||
        preparing.cause == ResolveCause.SwitchEpisode ||
        preparing.historyLookupSelection != null ||
        preparing.lookupHistoryOnRetry -> StartupResumeHintPlan.FromHistory.INSTANCE

    else -> StartupResumeHintPlan.None.INSTANCE
}
