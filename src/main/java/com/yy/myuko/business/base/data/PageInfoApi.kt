package com.yy.myuko.business.base.data

import kotlinx.serialization.Serializable

/** Paging summary as the API sends it; absent fields decode to zero. */
@Serializable
data class PageInfoApi(
    val total: Int = 0,
    val pages: Int = 0,
)
