package com.yy.myuko.shared.domain.cast

/** 投屏会话给界面的一次性提示。 */
sealed interface CastSessionNotice {
    data object FirstSuccessGuide : CastSessionNotice
    data object FormatMaybeUnsupported : CastSessionNotice
    /** Casting needs entitlement; [deviceName] is the TV already connected, if any. */
    data class EntitlementRequired(val entitlement: CastEntitlement, val deviceName: String? = null) : CastSessionNotice
    data class AutoPlayFailed(val next: CastQueueEpisode) : CastSessionNotice
    data class RemoteExited(val reason: CastRemoteExitReason) : CastSessionNotice
}

/** The format hint may take the place of no notice or of the first-success guide, never of one that asks the user to act. */
internal fun yieldsToFormatHint(notice: CastSessionNotice?): Boolean =
    notice == null || notice == CastSessionNotice.FirstSuccessGuide
