/*
 * Adds a block-author entry to the danmaku menu for other users' items. A tap closes the menu
 * first and then forwards the block action to the episode's action callback, carrying the author
 * id and the danmaku text.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.filter

import com.yy.myuko.feature.danmaku.interaction.DanmakuMenuItem
import com.yy.myuko.feature.danmaku.interaction.DanmakuMenuProvider
import com.yy.myuko.feature.danmaku.interaction.DanmakuMenuTarget
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.Block
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuBindings
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuExtra

/**
 * 菜单项：屏蔽此人。对非自己、authorId 非空白的弹幕追加「屏蔽此人」；
 * 点击后先关闭菜单，再冒泡 [EpisodeAction.BlockDanmakuAuthor]。
 */
class BlockUserMenuProvider(
    private val onAction: (EpisodeAction) -> Unit,
) : DanmakuMenuProvider {

    /**
     * Takes only the action callback from the bindings.
     */
    constructor(bindings: EpisodeDanmakuBindings) : this(bindings.onAction)

    override fun items(target: DanmakuMenuTarget): List<DanmakuMenuItem> {
        // Items that carry no episode model get no entry. Neither do the viewer's own items or
        // items whose authorId is blank.
        val model = (target.danmaku.extra as? EpisodeDanmakuExtra)?.model ?: return emptyList()
        if (model.isSelf || model.authorId.isBlank()) return emptyList()
        // The values are captured when the menu is built, so the click sends them as they were at
        // that moment. The danmaku content, not a user name, becomes displayName.
        val authorId = model.authorId
        val content = model.content
        return listOf(
            DanmakuMenuItem(
                key = "block_user",
                icon = AppIcons.Block,
                contentDescription = "屏蔽此人",
                label = "屏蔽此人",
                order = 40,
                onClick = { actions, _ ->
                    actions.dismiss()
                    onAction(EpisodeAction.BlockDanmakuAuthor(authorId, displayName = content))
                },
            ),
        )
    }
}
