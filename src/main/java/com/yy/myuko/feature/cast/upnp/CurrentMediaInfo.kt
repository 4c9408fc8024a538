package com.yy.myuko.feature.cast.upnp

/**
 * 电视端当前加载 media 的 URI，可为 null。
 */
data class CurrentMediaInfo(
    val currentUri: String?,
)
