package com.yy.myuko.feature.ad.adapter.advertising

/** 会话注册表状态。 */
private data class AdvertisingSessionRegistryState(
    val accepting: Boolean = true,
    val sessions: Set<AdvertisingAdapterSession> = emptySet(),
)
