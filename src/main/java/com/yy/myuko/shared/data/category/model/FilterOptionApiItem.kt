package com.yy.myuko.shared.data.category.model

import kotlinx.serialization.Serializable

/**
 * API 返回的单个筛选选项
 *
 * @property id 选项ID
 * @property dimensionId 所属维度ID
 * @property name 选项名称
 * @property code 编码
 * @property sortOrder 排序号
 * @property status 状态
 * @property isDefault 是否默认选项
 * @property createdAt 创建时间
 * @property updatedAt 更新时间
 */
@Serializable
data class FilterOptionApiItem(
    val id: String,
    val dimensionId: String,
    val name: String,
    val code: String,
    val sortOrder: Int = 0,
    val status: Int = 0,
    val isDefault: Int = 0,
    val createdAt: String = "",
    val updatedAt: String = ""
)
