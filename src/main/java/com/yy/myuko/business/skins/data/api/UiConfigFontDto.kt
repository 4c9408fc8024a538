/*
 * Holds one font entry of a UI config as serializable data: its file, unlock cost and sort
 * position.
 */
package com.yy.myuko.business.skins.data.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing a key still decodes and takes that default, such
 * as version 1.
 */
@Serializable
data class UiConfigFontDto(
    val id: String = "",
    val code: String = "",
    val name: String = "",
    val fontUrl: String = "",
    val builtinKey: String = "",
    val previewText: String = "",
    val version: Int = 1,
    val unlockType: Int = 0,
    val coinPrice: Long = 0L,
    val reqVipLevel: Int = 0,
    val isDefault: Boolean = false,
    val sortOrder: Int = 0,
)
