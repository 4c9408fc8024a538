package com.yy.myuko.shared.data.download.model

import kotlinx.serialization.Serializable

/** 今日下载配额；缺省字段按 0 / false 解码。 */
@Serializable
data class DownloadQuotaApiData(
    val dailyLimit: Int = 0,
    val usedToday: Int = 0,
    val remainToday: Int = 0,
    val isVip: Boolean = false,
    val vipUnlimited: Boolean = false,
)
