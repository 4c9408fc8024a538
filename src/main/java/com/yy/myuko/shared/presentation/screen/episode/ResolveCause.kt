/*
 * Maps each reason a play source is resolved to its ad slot; only SwitchEpisode leaves the
 * pre-roll slot.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.ad.AdSlot

/** 解析片源的起因；切集走切集广告位，其余走片前广告位。 */
enum class ResolveCause(val adSlot: AdSlot) {
    FirstPlay(AdSlot.PlayerPreRoll),
    SwitchEpisode(AdSlot.PlayerSwitchEpisode),
    SwitchQuality(AdSlot.PlayerPreRoll),
    SwitchSource(AdSlot.PlayerPreRoll),
    Retry(AdSlot.PlayerPreRoll),
}
