package com.yy.myuko.shared.domain.ad

/** 某个 [AdSlot] 的下发配置 */
data class AdSlotConfig(
    val code: String,
    val placementId: String,
    val appSdkId: String,
    val adType: Int,
    val shouldShow: Boolean,
    val remainingToday: Int,
    val s2sVerify: Boolean,
    /** 竖屏位 placementId */
    val placementIdPortrait: String = "",
    /** 冷却秒数 */
    val coolDownSeconds: Int = 0
) {
    /** slot 为 splash 时,任一 placement 是否与 appSdkId 相同 */
    val splashPlacementIsAppId: Boolean
        get() = code == AdSlot.Splash.code && appSdkId.isNotEmpty() && (placementId == appSdkId || placementIdPortrait == appSdkId)
}
