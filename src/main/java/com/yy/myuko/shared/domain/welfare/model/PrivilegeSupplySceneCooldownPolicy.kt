package com.yy.myuko.shared.domain.welfare.model

/** 权益补给场景冷却策略：每次启动或每个视频。 */
enum class PrivilegeSupplySceneCooldownPolicy { PerLaunch, PerVideo }
