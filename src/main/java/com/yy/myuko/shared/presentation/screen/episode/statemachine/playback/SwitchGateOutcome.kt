/*
 * Three ways an ad gate can end, each carrying no data.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

/** 广告闸的放行方式：看了广告（带凭据）、无广告直接放行，或等到总上限仍未放行。 */
enum class SwitchGateOutcome {
    AdShown,
    ClearNoAd,
    CapTimedOut,
}
