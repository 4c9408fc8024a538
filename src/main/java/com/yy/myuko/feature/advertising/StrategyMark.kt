/*
 * Pairs a placement id with a fingerprint; as a data class, equality compares both fields.
 */
package com.yy.myuko.feature.advertising

data class StrategyMark(
    val placementId: String,
    val fingerprint: String,
)
