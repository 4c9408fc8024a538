/*
 * Serializable payload with a list of TypeApiInfo and paging info; every field except success has
 * a default, so keys missing from the input decode to those defaults.
 */
package com.yy.myuko.shared.data.category.model

import com.yy.myuko.business.base.data.PageInfoApi
import kotlinx.serialization.Serializable

@Serializable
data class TypeApiData(
    private val success: Boolean,
    private val message: String = "",
    val types: List<TypeApiInfo> = emptyList(),
    val pageinfo: PageInfoApi = PageInfoApi(),
    val dataId: String? = null,
    val unchanged: Boolean = false,
)
