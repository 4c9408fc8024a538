/*
 * Holds the set of features an ad type supports, plus limits that default to AdTypeLimits().
 */
package com.yy.myuko.feature.ad.facade

data class AdTypeCapabilities(
    val features: Set<AdFeature>,
    val limits: AdTypeLimits = AdTypeLimits(),
)
