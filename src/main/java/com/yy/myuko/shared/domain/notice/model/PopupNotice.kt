package com.yy.myuko.shared.domain.notice.model

import kotlinx.serialization.Serializable

/**
 * 弹窗公告模型
 */
@Serializable
data class PopupNotice(
    val id: String,
    val title: String,                          // 标题
    val content: String,                        // 正文内容
    val contentType: NoticeContentType,          // 正文内容类型
    val isTop: Boolean,                          // 是否置顶
    val sortOrder: Int,                          // 排序
    val version: Int,                            // 版本号
    val noticeTime: Long,                        // 公告时间
    val read: Boolean,                           // 是否已阅读
    val pushFrequency: PopupNoticePushFrequency = PopupNoticePushFrequency.OnChange  // 推送频率设置
)
