package com.yy.myuko.shared.domain.pcscan.model

/** 扫码结果卡片展示的信息（设备、平台、地区、时间，以及按场景的业务摘要 [details]）。 */
data class PcScanLoginInfo(
    val pcDeviceName: String? = null,
    val platform: String? = null,
    val ipRegion: String? = null,
    val createdAt: String? = null,
    val scene: PcScanScene = PcScanScene.Login,
    val details: PcScanSceneDetails? = null,
)
