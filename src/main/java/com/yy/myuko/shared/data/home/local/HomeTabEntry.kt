package com.yy.myuko.shared.data.home.local

import kotlinx.serialization.Serializable

/**
 * 首页分类 tab 条目，序列化后作为首屏快照保存，供启动时先显示分类栏。
 */
@Serializable
data class HomeTabEntry(
    val id: String,
    val name: String,
    val alias: String,
    val icon: String? = null,
)
