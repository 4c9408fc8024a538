package com.yy.myuko.shared.data.guide.model

import kotlinx.serialization.Serializable

/** 一条引导（后端字段原样）。 */
@Serializable
data class GuideApiInfo(
    val id: Int,
    val title: String,
    val content: String,
    val description: String,
    val url: String,
    val type: Int,
    val status: Int,
    val createdAt: Long,
    val updatedAt: Long,
)
