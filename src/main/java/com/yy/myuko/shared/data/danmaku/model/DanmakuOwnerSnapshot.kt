/*
 * Serializable danmaku state kept per owner; every field has a default, so keys missing from
 * stored data decode as empty or false.
 */
package com.yy.myuko.shared.data.danmaku.model

import kotlinx.serialization.Serializable

@Serializable
data class DanmakuOwnerSnapshot(
    val values: Map<String, String> = emptyMap(),
    val pendingUpload: Boolean = false,
    private val pendingUploadOwner: String = "",
    val pendingDeviceWordsMigration: Boolean = false,
    val pendingDeviceWords: List<String> = emptyList()
)
