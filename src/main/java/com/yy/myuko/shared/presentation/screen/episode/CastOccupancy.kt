package com.yy.myuko.shared.presentation.screen.episode

// 占用记录：设备名 + 正在播的集（集名、集号可空）
data class CastOccupancy(
    val deviceName: String,
    val episodeName: String?,
    val episodeNum: Int?,
)
