package com.yy.myuko.shared.presentation.screen.feedback

/**
 * 提交意见或反馈时的自动来源描述。
 *
 * 各部分去除首尾空白后，跳过空值，用全角竖线连接；全部为空时返回 null。
 */
fun buildFeedbackSource(vararg parts: String?): String? =
    parts
        .mapNotNull { part -> part?.trim()?.takeIf { it.isNotEmpty() } }
        .takeIf { it.isNotEmpty() }
        ?.joinToString(separator = "｜")
