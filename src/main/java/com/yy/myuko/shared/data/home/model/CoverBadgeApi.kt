package com.yy.myuko.shared.data.home.model

import kotlinx.serialization.Serializable

/** 视频封面角标（服务端旗标）：角标 id、文案与会员等级。 */
@Serializable
data class CoverBadgeApi(
    val id: String = "",
    val name: String = "",
    val levelId: String = "",
)
