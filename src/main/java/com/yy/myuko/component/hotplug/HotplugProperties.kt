/*
 * Serializable hotplug settings bound to the hotplug prefix for koin properties; every field
 * defaults to empty.
 */
package com.yy.myuko.component.hotplug

import com.yy.myuko.component.koin.KoinPropInstance

import kotlinx.serialization.Serializable

@Serializable
@KoinPropInstance(preKey = "hotplug")
data class HotplugProperties(
    val appId: String = "",
    val baseUrl: String = "",
    val appSecret: String = "",
    val resourceKey: String = ""
)
