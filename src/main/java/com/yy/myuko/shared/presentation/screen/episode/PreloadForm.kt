/*
 * How far adjacent-episode preloading goes; any form but Off preloads.
 */
package com.yy.myuko.shared.presentation.screen.episode

/** 相邻集预加载形态。 */
enum class PreloadForm {
    Off,
    AddressOnly,
    UhdAddressOnly,
    Player,
    ;

    val isPreloadMode: Boolean get() = this != Off
}
