/*
 * Holds the client version, patch, component list and capability value, each with a default.
 */
package com.yy.myuko.business.skins.data.api

data class UiClientInfo(
    val clientVer: Long = 0,
    val patchVersion: String = "",
    val components: List<String> = emptyList(),
    val baseCapability: Int = 0
) {
    /**
     * Rebuilt on each read from clientVer and patchVersion only; clientVer 12 with patchVersion
     * "p3" gives "12|p3".
     */
    val fingerprint: String
        get() = "$clientVer|$patchVersion"
}
