/*
 * Serializable route record; fields missing from input decode as empty strings.
 */
package com.yy.myuko.shared.data.resolve.model

import kotlinx.serialization.Serializable

@Serializable
data class CloudVodRouteApiData(
    val cloudVideoId: String = "",
    val gatewayHost: String = ""
)
