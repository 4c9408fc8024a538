/*
 * Immutable value holder for four render measurements of an ad: whether it rendered, a frame
 * count, a dwell time in milliseconds and a peak visible ratio. Equality and hashing cover all
 * four fields, so two instances built from the same numbers are interchangeable as map keys or in
 * comparisons.
 */
package com.yy.myuko.shared.domain.ad.renderproof

/**
 * Render metrics of an ad.
 */
data class AdRenderMetrics(
    val rendered: Boolean,
    val frames: Int,
    val dwellMs: Long,
    val maxVisibleRatio: Float,
)
