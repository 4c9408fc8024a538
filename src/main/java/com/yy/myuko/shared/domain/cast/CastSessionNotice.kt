package com.yy.myuko.shared.domain.cast

/** 投屏会话给界面的一次性提示。 */
sealed interface CastSessionNotice {
    data object FirstSuccessGuide : CastSessionNotice
    data object FormatMaybeUnsupported : CastSessionNotice
    data object EntitlementRequired : CastSessionNotice
    data class AutoPlayFailed(val next: CastQueueEpisode) : CastSessionNotice
    data class RemoteExited(val reason: CastRemoteExitReason) : CastSessionNotice
}
