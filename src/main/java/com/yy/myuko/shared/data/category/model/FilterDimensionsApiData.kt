package com.yy.myuko.shared.data.category.model

import com.yy.myuko.business.base.data.PageInfoApi
import kotlinx.serialization.Serializable

/**
 * API 返回的筛选维度数据
 */
@Serializable
data class FilterDimensionsApiData(
    /** 请求是否成功 */
    val success: Boolean,
    /** 结果说明 */
    val message: String,
    /** 筛选维度列表 */
    val dimensions: List<FilterDimensionApiItem> = emptyList(),
    /** 分页信息 */
    val pageinfo: PageInfoApi = PageInfoApi()
)
