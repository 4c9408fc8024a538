/*
 * Single-method interface, so a lambda can stand in for AndroidQualityRelayDeviceProbe.
 */
package com.yy.myuko.shared.domain.playback

/** 本机能否同时解两路（画质接力）：按 [QualityRelayDeviceGate] 判定。 */
fun interface QualityRelayDeviceProbe {
    fun verdict(rankA: Int, rankB: Int, speed: Float): QualityRelayDeviceGate.Verdict
}
