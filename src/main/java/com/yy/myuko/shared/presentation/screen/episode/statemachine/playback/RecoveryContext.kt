package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi

// 恢复决策所需的播放状态快照。
data class RecoveryContext(
    /** 广告闸已自动重试过。 */
    val adGateRetried: Boolean = false,

    /** 源失效恢复时记录的播放位置。 */
    val sourceRecoveryCheckpointMs: Long? = null,

    /** 当前源来自客户端解析。 */
    val clientParsedPlayback: Boolean = false,

    /** 源 URL 已过期。 */
    val sourceUrlExpired: Boolean = false,

    /** 当前播放位置。 */
    val currentPlaybackPositionMs: Long = 0L,

    /** 当前源为服务端播放列表。 */
    val serverPlaylistPlayback: Boolean = false,

    /** 已因编码问题切换过线路。 */
    val codecLineSwitched: Boolean = false,

    /** 要切换到的目标线路代码；null 表示未指定。 */
    val nextLineCode: String? = null,

    /** 刷新并重取过源后仍被拒绝。 */
    val sourceRejectedAfterRenew: Boolean = false,

    /** exchange token 已刷新过。 */
    val exchangeTokenRefreshed: Boolean = false,

    /** 详情页重试已得到远端确认。 */
    val detailRemoteConfirmed: Boolean = false,

    /** 解码降清晰度重试的目标清晰度；默认 null == 无待降清晰度。 */
    val decodeDowngradeQuality: com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi? = null,

    /** 按网络降级的目标清晰度；默认 null == 无强制档。 */
    val networkDowngradeQuality: com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi? = null,

    /** 本集播放中已因 IO 错误降过清晰度。 */
    val midPlayIoDowngradedThisEpisode: Boolean = false,

    /** 当前清晰度档过重。 */
    val currentQualityTooHeavy: Boolean = false,

    /** 解码重试的目标清晰度；默认 null == 无重试目标。 */
    val decodeRetryQuality: com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi? = null,

    /** 解析失败时走线路恢复。 */
    val resolveFailureLineRecovery: Boolean = false,

    /** 已重试过解析。 */
    val resolveRetried: Boolean = false,

    /** 网络当前在线。 */
    val networkOnline: Boolean = true,

    /** 线路由用户手动选择。 */
    val userPickedLine: Boolean = false,

    val networkHold: FinishNetworkHold? = null,

    val nowMs: Long = 0L,

    /** 应用处于前台。 */
    val appForeground: Boolean = true,

    /** 当前清晰度为 UHD 档。 */
    val currentQualityUhd: Boolean = false,

    /** 允许因起播缓慢降档。 */
    val slowStartDowngradeAllowed: Boolean = false,
    /** 本集已因起播缓慢降过档。 */
    val slowStartDowngradedThisEpisode: Boolean = false,
    /** 本集已用过起播缓慢的降档步骤。 */
    val slowStartStepUsedThisEpisode: Boolean = false,
    /** 本集已重新解析过。 */
    val reResolvedThisEpisode: Boolean = false,
    /** 正在切换清晰度。 */
    val qualitySwitchInProgress: Boolean = false,
    /** 允许播放中切换线路。 */
    val midPlayLineSwitchEnabled: Boolean = true,
    /** 自本次起播缓慢降档尝试起已出过画面。 */
    val renderedSinceSlowStartAttempt: Boolean = false,

    /** 本集已在切换回退失败后重启过。 */
    val switchRevertRestartedThisEpisode: Boolean = false,

    /** 切换回退的预算已耗尽。 */
    val switchRevertBudgetExhausted: Boolean = false,

    /** 本集已做过解码重试。 */
    val decodeRetriedThisEpisode: Boolean = false,

    /** 起播期预算已达上限。 */
    val startupCapReached: Boolean = false,

    /** 仍处于起播窗口内。 */
    val startupWindowOpen: Boolean = false,

    /** 本起播窗口内已走过一步恢复。 */
    val startupStepTakenThisWindow: Boolean = false,

    /** 本集已因过期拒绝重新解析过。 */
    val expiredRejectionReResolvedThisEpisode: Boolean = false,

    /** 可用软解码。 */
    val softwareDecodeAvailable: Boolean = false,

    /** 本集已重试过软解码。 */
    val softwareDecodeRetriedThisEpisode: Boolean = false,

    /** 当前清晰度在软解码上限内。 */
    val currentQualityWithinSoftwareCap: Boolean = false,

    /** 所有清晰度都超出软解码上限。 */
    val allQualitiesOverSoftwareCap: Boolean = false,

    /** 软解码受网络限制。 */
    val softwareDecodeNetworkStarved: Boolean = false,

    /** 低端设备。 */
    val lowDeviceTier: Boolean = false,

    /** 本集已因低端设备解码问题重新解析过。 */
    val lowTierDecodeReResolvedThisEpisode: Boolean = false,

    /** 媒体总时长。 */
    val mediaDurationMs: Long = 0L,

    /** 已跳过坏分片的位置。 */
    val badSegmentSkippedAtMs: List<Long> = emptyList(),
)
