package com.yy.myuko.shared.domain.notice.model

import kotlinx.serialization.Serializable

/** 弹窗公告推送频率：内容变更时、每次打开、每天一次。 */
@Serializable
enum class PopupNoticePushFrequency { OnChange, EveryOpen, DailyOnce }
