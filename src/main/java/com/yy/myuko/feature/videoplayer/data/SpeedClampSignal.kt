/*
 * Records a requested speed, the speed actually applied, and why.
 */
package com.yy.myuko.feature.videoplayer.data

data class SpeedClampSignal(
    val requested: Float,
    val applied: Float,
    val reason: String,
)
