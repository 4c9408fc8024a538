/*
 * Holds a popup's metadata for serialization; every field has a default, so decoding treats each
 * as optional and fills in any that are absent.
 */
package com.yy.myuko.shared.data.popup

import kotlinx.serialization.Serializable

@Serializable
data class WebPopupMetaDto(
    val popupId: String = "",
    val kind: String = "",
    val web: WebPopupWebMetaDto = WebPopupWebMetaDto(),
    val priority: Int = 0,
    val beforeNotice: Boolean = false,
    val frequency: PopupFrequencyDto = PopupFrequencyDto(),
    val startAt: Long = 0,
    val endAt: Long = 0
)
