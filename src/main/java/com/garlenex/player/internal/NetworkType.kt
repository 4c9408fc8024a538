package com.garlenex.player.internal

/** Transport of the default network. */
internal enum class NetworkType {
    NONE,
    WIFI,
    CELLULAR,
    ETHERNET,
}
