/*
 * Pairs a preload entry with an SDK port that may be null.
 */
package com.yy.myuko.feature.ad.adapter.honey

internal data class PreloadReservation(
    val sdkPort: HoneySdkPort? = null,
    val entry: PreloadEntry,
)
