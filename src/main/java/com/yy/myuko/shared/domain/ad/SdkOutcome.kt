/*
 * A closed set of normalized results for ad loading and showing, so callers can match exhaustively
 * with when; the failure cases carry a message and a nullable code.
 */
package com.yy.myuko.shared.domain.ad

/** SDK 加载/展示的归一结果。 */
sealed interface SdkOutcome {
    /** 广告播放结束后关闭。 */
    data object ClosedAfterPlayEnd : SdkOutcome
    /** 用户主动关闭。 */
    data object UserClosed : SdkOutcome

    data object Completed : SdkOutcome
    data object UserAbandoned : SdkOutcome
    /**
     * The code is nullable, so a failure may come with only a message.
     */
    data class PlayFailed(val message: String, val code: String?) : SdkOutcome
    data object CredentialExpired : SdkOutcome

    // 插页结果，独立于激励的 UserAbandoned：插页手动关闭是正常终态，不是"放弃"
    data object InterstitialClosed : SdkOutcome    // 用户手动点关
    data object NoFill : SdkOutcome
    data class LoadFailed(val message: String, val code: String?) : SdkOutcome
    data class LoadAbandoned(val message: String) : SdkOutcome                    // 加载结果被舍弃
}
