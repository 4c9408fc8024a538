/*
 * Builds the single like entry of the danmaku menu for episode danmaku. items() reads the
 * EpisodeDanmakuExtra model, merges it with the cached like state for that danmaku id, resolves
 * the skin effect, and returns one item whose click sends an EpisodeAction through onAction. A
 * danmaku without that extra or without a model gets an empty list, so no like entry appears.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.like

import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.danmaku.interaction.DanmakuMenuItem
import com.yy.myuko.feature.danmaku.interaction.DanmakuMenuProvider
import com.yy.myuko.feature.danmaku.interaction.DanmakuMenuTarget
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuBindings
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuExtra

private val logger: Logger = logger("LikeMenuProvider")

/**
 * 「点赞」菜单项：按当前点赞状态和皮肤解析图标、文案与特效。
 *
 * 未赞 → 执行 LikeDanmaku（未登录时先关闭菜单）；已赞且允许取消 → 执行 UnlikeDanmaku。
 */
class LikeMenuProvider(
    private val likeStates: Map<String, DanmakuLikeUiState>,
    private val onAction: (EpisodeAction) -> Unit,
    private val effects: DanmakuLikeEffectResolver = DanmakuLikeEffectRegistry.Default,
    private val unlikeAvailable: () -> Boolean = { isDanmakuUnlikeAvailable() },
) : DanmakuMenuProvider {

    // This constructor takes only the state map and the callback from the bindings, and keeps the
    // default effect registry and unlike check.
    constructor(bindings: EpisodeDanmakuBindings) : this(
        likeStates = bindings.likeStates,
        onAction = bindings.onAction,
    )

    override fun items(target: DanmakuMenuTarget): List<DanmakuMenuItem> {
        val episodeExtra = target.danmaku.extra as? EpisodeDanmakuExtra ?: return emptyList()
        val model = episodeExtra.model ?: return emptyList()
        val uiState = resolveDanmakuLikeUiState(model, likeStates[model.id])
        val effect = effects.resolve(uiState.skinId)
        val isSelf = model.isSelf
        // Unlike is offered only when the danmaku is already liked and unlikeAvailable() returns
        // true when the menu is built; the click handler reuses this captured value.
        val unlikeEnabled = uiState.liked && unlikeAvailable()
        return listOf(
            DanmakuMenuItem(
                key = "like",
                icon = effect.icon(uiState.liked),
                contentDescription = danmakuLikeDescription(uiState),
                label = danmakuLikeLabel(uiState),
                enabled = isDanmakuLikeClickable(isSelf, uiState, unlikeEnabled),
                order = 30,
                effect = { with(effect) { Overlay(uiState) } },
            ) { actions, danmaku ->
                if (!uiState.liked) {
                    // For a logged-out user the menu is dismissed first, and LikeDanmaku is still
                    // dispatched afterwards.
                    if (!target.isLoggedIn) {
                        logger.i { "dm_menu_dismiss reason=login_intercept id=${danmaku.id}" }
                        actions.dismiss()
                    }
                    onAction(EpisodeAction.LikeDanmaku(danmaku.id))
                } else if (unlikeEnabled) {
                    onAction(EpisodeAction.UnlikeDanmaku(danmaku.id))
                }
            },
        )
    }
}
