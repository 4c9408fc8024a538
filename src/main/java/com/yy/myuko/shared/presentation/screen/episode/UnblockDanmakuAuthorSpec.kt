/*
 * Unblocks a danmaku author through runUnblockDanmakuAuthor and wires its callbacks to the view
 * model. After an unblock, the current session's danmaku cache is dropped and a reload is
 * requested. Loaded entries are dispatched as an internal action, and messages become ShowMessage
 * effects.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.State
import com.yy.myuko.shared.presentation.screen.episode.danmaku.filter.runUnblockDanmakuAuthor

/**
 * 解除弹幕作者屏蔽：未登录静默返回。
 */
internal suspend fun EpisodeViewModel.unblockDanmakuAuthorSpec(
    state: State<EpisodeState.Active>,
    action: EpisodeAction.UnblockDanmakuAuthor,
) {
    val accountId = currentAccountId()
    if (accountId.isBlank()) return
    runUnblockDanmakuAuthor(
        accountId = accountId,
        authorId = action.authorId,
        blockedAuthorStore = blockedAuthorStore,
        blockedAuthorRemote = blockedAuthorRemote,
        danmakuBlockRemoteSync = danmakuBlockRemoteSync,
        onUnblocked = {
            dropCurrentSessionDanmakuCache()
            dispatchAction(EpisodeAction.InternalReloadDanmakuAfterUnblock)
        },
        onEntriesLoaded = { entries ->
            dispatchAction(EpisodeAction.InternalDanmakuBlockedAuthorsLoaded(entries))
        },
        onMessage = { message, success ->
            poseEffect(EpisodeEffect.ShowMessage(message, success))
        },
    )
}
