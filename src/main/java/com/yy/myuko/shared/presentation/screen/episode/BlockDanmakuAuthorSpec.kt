/*
 * Blocks a danmaku author for the current account. Guests are stopped by the login guard.
 * Otherwise runBlockDanmakuAuthor works through the blocked-author store, the remote and the sync
 * helper, and removes matching local danmaku through the callback. The account's blocked-author
 * entries are then sent back into the state machine.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.State
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.presentation.screen.episode.danmaku.filter.runBlockDanmakuAuthor

/**
 * 屏蔽弹幕作者：未登录时由 `guardGuestLoginRequired` 拦截并清除置顶弹幕；
 * 完成后重新派发该账号的屏蔽作者列表。
 */
internal suspend fun EpisodeViewModel.blockDanmakuAuthorSpec(
    state: State<EpisodeState.Active>,
    action: EpisodeAction.BlockDanmakuAuthor,
) {
    // A blank account id counts as logged out.
    val accountId = currentAccountId()
    if (guardGuestLoginRequired(
            operation = "dmBlockAuthor guest",
            isLoggedIn = accountId.isNotBlank(),
        )
    ) {
        // Nothing is blocked or dispatched in this branch.
        poseClearPinnedDanmaku(state.snapshot)
        return
    }
    runBlockDanmakuAuthor(
        accountId = accountId,
        authorId = action.authorId,
        sample = action.displayName,
        nowMillis = currentTimeMillis(),
        blockedAuthorStore = blockedAuthorStore,
        blockedAuthorRemote = blockedAuthorRemote,
        danmakuBlockRemoteSync = danmakuBlockRemoteSync,
        removeLocalDanmakuByAuthor = { authorId ->
            removeDanmakuByAuthor(accountId, authorId)
        },
        onMessage = { message, success ->
            poseEffect(EpisodeEffect.ShowMessage(message, success))
        },
    )
    // Runs only after runBlockDanmakuAuthor returns, and reads entries for the account id captured
    // at the start.
    dispatchAction(
        EpisodeAction.InternalDanmakuBlockedAuthorsLoaded(
            blockedAuthorStore.entries(accountId),
        ),
    )
}
