package com.yy.myuko.feature.scriptpopup.h5

/** 白名单中的一个已知页面。 */
data class AppPageSpec(
    val name: String,
    /** 中文名。 */
    private val title: String,
    val params: List<AppPageParam> = emptyList(),
)
