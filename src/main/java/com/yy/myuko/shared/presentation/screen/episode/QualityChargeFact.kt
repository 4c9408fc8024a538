/*
 * Plain data holder for an episode's from and to values, optional remaining count, trigger and
 * gate flag.
 */
package com.yy.myuko.shared.presentation.screen.episode

data class QualityChargeFact(
    val videoId: String,
    val episodeNum: Int,
    val from: String,
    val to: String,
    val remaining: Int?,
    val trigger: String,
    val gateOn: Boolean,
)
