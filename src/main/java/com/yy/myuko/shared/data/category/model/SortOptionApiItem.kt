/*
 * Serializable sort option pairing a SortOptionApiKey with a label and an integer order.
 */
package com.yy.myuko.shared.data.category.model

import kotlinx.serialization.Serializable

@Serializable
data class SortOptionApiItem(
    val key: SortOptionApiKey,
    val label: String,
    val order: Int,
)
