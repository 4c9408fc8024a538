/*
 * Holds the data a client sends when asking whether a patch is available, and
 * kotlinx.serialization can encode it.
 */
package com.yy.myuko.business.hotplug.model

import kotlinx.serialization.Serializable

/**
 * Only patchVersion, the resource keys and context have defaults, so callers must always pass
 * downloadMode.
 */
@Serializable
data class PatchCheckRequestDto(
    val baseVersion: String,           // 本地基准版本
    val patchVersion: String? = null,  // Patch 版本（可选）
    val deviceId: String,              // 设备 ID
    val baseResourceKey : String ="default",
    val patchResourceKey : String ="default",
    val context: Map<String, String> = emptyMap(),
    val downloadMode:Int
)
