/*
 * Device properties read by deny rules and direct-out decisions.
 */
package com.yy.myuko.feature.videoplayer.player

data class DirectOutDeviceTraits(
    val model: String,
    val brands: List<String>,
    val socs: List<String>,
    val sdk: Int,
    val device: String,
)
