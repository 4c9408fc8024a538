package com.yy.myuko.shared.domain.user.model

/**
 * 用户称号。
 *
 * - [text]：称号正文
 * - [styleId]：样式标识
 * - [source]：称号来源
 */
data class UserTitle(
    val text: String,
    val styleId: String,
    val source: UserTitleSource
)
