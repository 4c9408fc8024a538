package com.yy.myuko.shared.domain.pcscan.model

/** 手机端拿到的扫码作用对象。 */
data class PcScanCode(
    /** 扫码场景。 */
    val scene: PcScanScene,
    /** 扫码凭证 `scanCode`（缺失时取 `token`）。 */
    val scanCode: String,
    /** URL `appId`；缺省时为 null。 */
    val appId: String?,
    /** 解锁作用的剧 ID，仅 unlock 场景保留。 */
    val videoId: String?,
    /** 具体集 ep，仅 unlock 场景保留。 */
    val episode: String?,
)
