/*
 * Serializable paging summary whose total and pages fall back to zero when absent from decoded
 * input.
 */
package com.yy.myuko.shared.data.favorite.model

import kotlinx.serialization.Serializable

@Serializable
data class FavoritePageInfoApi(
    val total: Int = 0,
    val pages: Int = 0,
)
