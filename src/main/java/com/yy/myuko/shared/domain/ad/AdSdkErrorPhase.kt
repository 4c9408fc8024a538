package com.yy.myuko.shared.domain.ad

/** SDK 报错所在阶段：加载或播放。 */
enum class AdSdkErrorPhase { Load, Play }
