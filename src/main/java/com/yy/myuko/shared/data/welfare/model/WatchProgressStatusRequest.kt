/*
 * Serializable status request whose single taskCode field is optional and defaults to null.
 */
package com.yy.myuko.shared.data.welfare.model

import kotlinx.serialization.Serializable

@Serializable
data class WatchProgressStatusRequest(
    val taskCode: String? = null,
)
