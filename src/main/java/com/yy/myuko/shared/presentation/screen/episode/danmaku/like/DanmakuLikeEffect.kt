/*
 * Separates how a like looks from the code that decides it. A resolver maps a skin id, which may
 * be null, to an effect. The effect gives the menu icon for the liked or unliked state and an
 * overlay drawn inside the menu item's box.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.like

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/** 弹幕点赞的外观：菜单图标与点赞后叠加在菜单项上的特效。 */
interface DanmakuLikeEffect {
    fun icon(liked: Boolean): ImageVector

    @Composable
    fun BoxScope.Overlay(state: DanmakuLikeUiState)
}

/** 按皮肤 id 选择点赞外观。 */
fun interface DanmakuLikeEffectResolver {
    fun resolve(skinId: String?): DanmakuLikeEffect
}

object DanmakuLikeEffectRegistry {
    /** 不区分皮肤，一律用内置外观。 */
    val Default: DanmakuLikeEffectResolver = DanmakuLikeEffectResolver { DefaultDanmakuLikeEffect }
}
