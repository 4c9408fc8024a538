package com.yy.myuko.shared.presentation.screen.episode.danmaku.airdrop

import co.touchlab.kermit.Logger
import com.yy.myuko.feature.danmaku.interaction.DanmakuTap
import com.yy.myuko.feature.danmaku.interaction.DanmakuTapResult
import com.yy.myuko.feature.danmaku.interaction.DanmakuTapRouter
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuBindings

/**
 * Routes taps on airdrop comments (those whose text carries a "空降").
 *
 * It jumps (via [EpisodeAction.SeekTo]) and returns `Consumed` only when the tag parses to a
 * usable position; otherwise, and for any comment without "空降", it returns `ShowMenu`.
 */
internal class AirdropTapRouter(
    private val durationMs: () -> Long,
    private val onAction: (EpisodeAction) -> Unit,
) : DanmakuTapRouter {

    constructor(bindings: EpisodeDanmakuBindings) : this(
        durationMs = { bindings.episodeDurationMs },
        onAction = bindings.onAction,
    )

    override fun route(tap: DanmakuTap): DanmakuTapResult {
        val text = tap.danmaku.content.text
        // Comments without the marker go straight to the menu; neither the duration nor the parser
        // is touched.
        if (!text.contains("空降")) return DanmakuTapResult.ShowMenu

        // Read once, so the seek lookup and both log lines use the same duration.
        val duration = durationMs()
        val airdrop = danmakuAirdropSeekOrNull(text, duration)
        // No usable position for this duration, so the menu is shown rather than seeking.
        if (airdrop == null) {
            Logger.i {
                "event=danmaku_airdrop_tap_menu id=${tap.danmaku.id} durationMs=$duration"
            }
            return DanmakuTapResult.ShowMenu
        }

        Logger.i {
            "event=danmaku_airdrop_jump id=${tap.danmaku.id} " +
                "positionMs=${airdrop.positionMs} durationMs=$duration"
        }
        // The parsed result is dispatched as the action; the tap counts as consumed only after
        // this.
        onAction(airdrop)

        return DanmakuTapResult.Consumed
    }
}
