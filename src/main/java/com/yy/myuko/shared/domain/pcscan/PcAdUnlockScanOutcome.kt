package com.yy.myuko.shared.domain.pcscan

/**
 * 扫码「广告解锁」流程的终态。
 *
 * [ReportNetworkFailed] 携带 rewardNonce，供调用方补报已完成的广告任务。
 */
sealed interface PcAdUnlockScanOutcome {
    /// 已解锁。
    data object Unlocked : PcAdUnlockScanOutcome
    /// 解锁无广告位。
    data object NotAvailable : PcAdUnlockScanOutcome
    /// 当日额度触顶。
    data object DailyLimit : PcAdUnlockScanOutcome
    /// 扫码会话账号与登录账号不一致。
    data object AccountMismatch : PcAdUnlockScanOutcome
    /// 会话过期 / 未知会话 —— 重扫。
    data object Expired : PcAdUnlockScanOutcome
    /// 查询态网络异常 —— 可重试。
    data object QueryNetworkFailed : PcAdUnlockScanOutcome
    /// 广告被拒；携带用户可见文案。
    data class AdRejected(val message: String) : PcAdUnlockScanOutcome
    /// 广告未观看完整。
    data object NotWatched : PcAdUnlockScanOutcome
    /// 激励型广告加载失败。
    data object AdLoadFailed : PcAdUnlockScanOutcome
    /// 广告播放完成后上报网络异常，携带 rewardNonce 以便补报。
    data class ReportNetworkFailed(val rewardNonce: String) : PcAdUnlockScanOutcome
    /// 解锁失败。
    data object UnlockFailed : PcAdUnlockScanOutcome
    /// 无法识别。
    data object Unrecognized : PcAdUnlockScanOutcome
    /// 请求过于频繁。
    data object TooFrequent : PcAdUnlockScanOutcome
}
