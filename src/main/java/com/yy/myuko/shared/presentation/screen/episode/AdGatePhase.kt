/*
 * Phases of the interstitial ad gate; the enum holds no transitions.
 */
package com.yy.myuko.shared.presentation.screen.episode

/** 插屏广告门控的阶段。 */
enum class AdGatePhase {
    Idle,
    Ready,
    AwaitingIncentive,
    InterstitialDone,
}
