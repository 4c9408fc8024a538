/*
 * Turns a play catalog, or the bare code list when there is no catalog, into source tabs, each
 * titled by its non-blank player name, else its display-name map entry, else the raw code.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalPlaySourcePanelItem
import com.yy.myuko.shared.presentation.screen.episode.model.PlayCatalogUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.PlayerUiItem

/** 构建竖屏集数面板的来源页签：优先按聚合 catalog 的来源顺序，无 catalog 时退回传入的 playerCodes。 */
internal fun buildPlaySourcePanelItems(
    model: PlayCatalogUiModel?,
    playerCodes: List<String>,
    playerCodeToDisplayName: Map<String, String>,
): List<VerticalPlaySourcePanelItem> {
    // With a catalog, available codes come first and the sortOrder-sorted player codes follow,
    // with duplicates dropped: available [b] and players a(1), b(2) give [b, a].
    val orderedCodes =
        if (model == null) {
            playerCodes
        } else {
            (model.availablePlayerCodes + model.players.sortedBy { it.sortOrder }.map { it.playerCode })
                .distinct()
        }
    return orderedCodes.map { playerCode ->
        val player: PlayerUiItem? = model?.getPlayer(playerCode)
        VerticalPlaySourcePanelItem(
            playerCode = playerCode,
            title = player?.playerName?.takeIf(String::isNotBlank)
                ?: playerCodeToDisplayName[playerCode]
                ?: playerCode,
        )
    }
}
