/*
 * Refreshes the current account's blocked-author list through runRefreshDanmakuBlockedAuthors and
 * dispatches the loaded entries back as an internal action.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.State
import com.yy.myuko.shared.presentation.screen.episode.danmaku.filter.runRefreshDanmakuBlockedAuthors

/** 刷新屏蔽作者列表。 */
internal suspend fun EpisodeViewModel.refreshDanmakuBlockedAuthorsSpec(
    state: State<EpisodeState.Active>,
    action: EpisodeAction.RefreshDanmakuBlockedAuthors,
) {
    val accountId = currentAccountId()
    runRefreshDanmakuBlockedAuthors(
        accountId = accountId,
        isCurrentAccount = { accountId == currentAccountId() },
        blockedAuthorStore = blockedAuthorStore,
        blockedAuthorRemote = blockedAuthorRemote,
        danmakuBlockRemoteSync = danmakuBlockRemoteSync,
        onEntriesLoaded = { entries ->
            dispatchAction(EpisodeAction.InternalDanmakuBlockedAuthorsLoaded(entries))
        },
    )
}
