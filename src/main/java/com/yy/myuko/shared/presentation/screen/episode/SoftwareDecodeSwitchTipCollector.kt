/*
 * Takes the results of collectSoftwareDecodeSwitchTip and shows a tip through the model's
 * playerTips when show is set and markFirst accepts the tag.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.player.SoftwareDecodeSwitch
import kotlinx.coroutines.flow.FlowCollector

/** 按 tip key 去重展示软解切换提示。 */
internal class SoftwareDecodeSwitchTipCollector(
    private val model: EpisodeViewModel,
) : FlowCollector<Triple<String, SoftwareDecodeSwitch, Boolean>> {
    override suspend fun emit(value: Triple<String, SoftwareDecodeSwitch, Boolean>) {
        val (tag, sds, show) = value
        // A skipped result returns before markFirst, so it does not use up its tag.
        if (!show || !model.softwareDecodeSwitchTips.markFirst(tag)) return
        EpisodeViewModel.playbackLogger.i {
            "event=soft_decode_switch_tip tag=$tag source=${sds.source} reason=${sds.reason}"
        }
        // The over-cap tips are taken for this tag only when a tip is shown.
        showSoftwareDecodeSwitchTip(
            tips = model.playerTips,
            overCapTips = model.softwareDecodeOverCapTips.take(tag),
        )
    }
}
