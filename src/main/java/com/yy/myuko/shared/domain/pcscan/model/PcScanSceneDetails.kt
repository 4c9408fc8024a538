/*
 * Holds display-only summaries for each scan scene as a sealed set of three variants, so a when
 * over them is exhaustive; every field is a nullable string.
 */
package com.yy.myuko.shared.domain.pcscan.model

/** 按 scene 区分的仅展示字段。 */
sealed interface PcScanSceneDetails {
    data class Unlock(
        val videoTitle: String?,
        val episodeNo: String?,
        val unlockType: String?,
        val unlockDurationSec: String?,
    ) : PcScanSceneDetails

    data class AdReward(
        val creditDelta: String?,
        val creditBalance: String?,
        val rewardType: String?,
        val amount: String?,
    ) : PcScanSceneDetails

    data class CoinExchange(
        val vipLevelName: String?,
        val coinPrice: String?,
        val vipDays: String?,
        val coinBalance: String?,
    ) : PcScanSceneDetails
}
