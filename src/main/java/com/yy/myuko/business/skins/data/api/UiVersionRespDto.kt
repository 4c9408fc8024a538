/*
 * Serializable version numbers, each zero when its key is absent.
 */
package com.yy.myuko.business.skins.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UiVersionRespDto(
    val uiVersion: Int = 0,
    val templateVersion: Int = 0,
    val skinVersion: Int = 0,
)
