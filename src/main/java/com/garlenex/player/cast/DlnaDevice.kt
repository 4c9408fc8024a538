package com.garlenex.player.cast

/**
 * An empty controlUrl means unresolved; cast fetches it from location.
 */
data class DlnaDevice(
    val name: String,
    val id: String,
    val location: String,   // HTTP URL to UPnP description XML
    val controlUrl: String = "",
)
