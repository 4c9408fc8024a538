package com.yy.myuko.feature.videoplayer.player

data class DirectOutDecisionInput(
    val remoteEnabled: Boolean,
    val debugOff: Boolean,
    val userMode: RenderMode?,   // null=用户未指定
    val device: DirectOutDeviceTraits,
    val localDenied: Boolean,
    val denyRaw: String?, // 远端 denylist: JSON 数组 ["model=Mi*","brand=UMIDIGI"] 或单串（分隔符 ,;换行）
    val defaultPolicy: DirectOutDefaultPolicy,
    val rolloutPct: Int,         // 灰度百分比，按 deviceId 哈希分桶
    val deviceId: String,        // 灰度哈希用，稳定
    val isLowTier: Boolean,
    val legacySocs: List<String>,
    val debugForce: Boolean,     // 调试强制默认开启
    val remoteAllowed: Boolean,  // 远端允许 → 默认开启
)
