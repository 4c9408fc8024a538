/*
 * Serializable web content metadata; each field takes its default when absent from decoded input.
 */
package com.yy.myuko.shared.data.popup

import kotlinx.serialization.Serializable

@Serializable
data class WebPopupWebMetaDto(
    val contentVersion: Int = 0,
    val sha256: String = "",
    val size: Long = 0
)
