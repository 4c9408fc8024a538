/*
 * Names a preload slot by ad type and placement; equal pairs are equal keys.
 */
package com.yy.myuko.feature.ad.adapter.honey

import com.yy.myuko.feature.ad.facade.AdType

internal data class PreloadKey(
    val type: AdType,
    val placementId: String,
)
