/*
 * Registers the danmaku features of the episode playback screen in one object. The fixed parts are
 * created when the object initializes: filter stages ordered as blocked words, type block and then
 * a single shared FoldStage instance, one emote set, and an empty overlay list. Parts that need
 * runtime input are factories. The decorator nests font size around fold mark around airdrop, and
 * its lambda reads config.value each time it runs, so font pixels follow config changes. Menu
 * providers and tap routers are built per bindings, and the fold router receives only onAction.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.yy.myuko.feature.danmaku.config.DanmakuConfig
import com.yy.myuko.feature.danmaku.emote.DanmakuEmoteSet
import com.yy.myuko.feature.danmaku.emote.DefaultDanmakuEmoteSet
import com.yy.myuko.feature.danmaku.interaction.DanmakuMenuProvider
import com.yy.myuko.feature.danmaku.interaction.DanmakuTapRouter
import com.yy.myuko.feature.danmaku.ui.DanmakuDecorator
import com.yy.myuko.shared.presentation.screen.episode.danmaku.airdrop.AirdropDecorator
import com.yy.myuko.shared.presentation.screen.episode.danmaku.airdrop.AirdropTapRouter
import com.yy.myuko.shared.presentation.screen.episode.danmaku.filter.BlockUserMenuProvider
import com.yy.myuko.shared.presentation.screen.episode.danmaku.filter.TypeBlockStage
import com.yy.myuko.shared.presentation.screen.episode.danmaku.fold.FoldMarkDecorator
import com.yy.myuko.shared.presentation.screen.episode.danmaku.fold.FoldPlusOneTapRouter
import com.yy.myuko.shared.presentation.screen.episode.danmaku.fold.local.FoldStage
import com.yy.myuko.shared.presentation.screen.episode.danmaku.fontsize.DanmakuFontSizeDecorator
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuBindings
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuHostEnv
import com.yy.myuko.shared.presentation.screen.episode.danmaku.like.LikeMenuProvider
import com.yy.myuko.shared.presentation.screen.episode.danmaku.pipeline.BlockedWordsStage
import com.yy.myuko.shared.presentation.screen.episode.danmaku.pipeline.DanmakuListStage

/**
 * 集详情播放页的弹幕能力清单。
 *
 * 注册点：[listStages] / [emoteSet] / [overlays] / [decorator] / [menuProviders] / [tapRouters]。
 */
object EpisodeDanmakuFeatures {

    /** 列表过滤阶段：屏蔽词 → 类型屏蔽 → 本地折叠。 */
    val listStages: List<DanmakuListStage> = listOf(BlockedWordsStage, TypeBlockStage, FoldStage())

    /**
     * This slot holds a single value rather than a list, so only one emote set can be registered.
     */
    val emoteSet: DanmakuEmoteSet = DefaultDanmakuEmoteSet

    /** 叠加层注册点，当前为空。 */
    val overlays: List<@Composable (BoxScope, EpisodeDanmakuBindings) -> Unit> = emptyList()

    /**
     * 样式装饰器单槽组合：[DanmakuFontSizeDecorator] 包裹 [FoldMarkDecorator]，
     * 后者再包裹 [AirdropDecorator]。
     */
    fun decorator(config: State<DanmakuConfig>): DanmakuDecorator =
        DanmakuFontSizeDecorator(FoldMarkDecorator(AirdropDecorator { EpisodeDanmakuHostEnv.fontPx(config.value) }))

    /** 长按菜单段：点赞、屏蔽用户。 */
    fun menuProviders(bindings: EpisodeDanmakuBindings): List<DanmakuMenuProvider> = listOf(
        LikeMenuProvider(bindings),
        BlockUserMenuProvider(bindings),
    )

    /** 命中路由：折叠 +1、空投卡片。 */
    fun tapRouters(bindings: EpisodeDanmakuBindings): List<DanmakuTapRouter> = listOf(
        FoldPlusOneTapRouter(onAction = bindings.onAction),
        AirdropTapRouter(bindings),
    )
}
