package com.yy.myuko.shared.presentation.component.adfree

import com.yy.myuko.shared.presentation.ad.AdTaskOutcome

/** User actions of the ad-free incentive dialog. */
sealed interface AdFreeIncentiveAction {
    /** Watch an ad to earn the ad-free time. */
    data object SupportClicked : AdFreeIncentiveAction

    data object RefuseClicked : AdFreeIncentiveAction
}

/** How the ad-free incentive prompt ended. */
sealed interface AdFreeIncentiveDialogResult {
    /** The prompt was not shown (frequency cap, config off, ads unavailable). */
    data object NotShown : AdFreeIncentiveDialogResult

    data object Refused : AdFreeIncentiveDialogResult

    /** The ad task ended without an outcome (cancelled or failed before one arrived). */
    data object Aborted : AdFreeIncentiveDialogResult

    /** The ad task ran to [outcome]. */
    data class Completed(val outcome: AdTaskOutcome) : AdFreeIncentiveDialogResult
}

sealed interface AdFreeIncentiveEffect {
    data class Finished(val result: AdFreeIncentiveDialogResult) : AdFreeIncentiveEffect
}
