package com.yy.myuko.feature.cast.compat

/**
 * 单设备兼容档案: 在 [CastCompatConfig] 之上记录该设备的能力开关.
 */
data class CastDeviceCompat(
  val config: CastCompatConfig,
  /** hls: 直出 HLS / metadata: 构造 metadata / dlnaFlags: 设 dlna flags / directHttps: https 直出. */
  val hls: Boolean = true,
  val metadata: Boolean = true,
  val dlnaFlags: Boolean = false,
  val directHttps: Boolean = false,
  /** 命中的设备特征. */
  val matched: List<String> = emptyList(),
)
