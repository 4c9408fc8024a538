package com.yy.myuko.shared.presentation.screen.episode.danmaku.filter

import com.yy.myuko.shared.domain.report.BlockedAuthorEntry
import com.yy.myuko.shared.domain.report.BlockedAuthorRecordResult
import com.yy.myuko.shared.domain.report.BlockedAuthorRemote
import com.yy.myuko.shared.domain.report.BlockedAuthorStore
import com.yy.myuko.shared.domain.report.clipBlockedSample

/**
 * Blocks [authorId] for [accountId]: records it in the local store, drops the author's danmaku on
 * screen and then uploads the block to the server (one upload per author at a time; a failed
 * upload leaves the author unsynced for the next block).
 */
internal suspend fun runBlockDanmakuAuthor(
    accountId: String,
    authorId: String,
    sample: String,
    nowMillis: Long,
    blockedAuthorStore: BlockedAuthorStore,
    blockedAuthorRemote: BlockedAuthorRemote?,
    danmakuBlockRemoteSync: DanmakuBlockRemoteSync,
    removeLocalDanmakuByAuthor: suspend (String) -> Unit,
    onMessage: suspend (String, Boolean) -> Unit,
) {
    when (blockedAuthorStore.recordManual(accountId, authorId, sample.clipBlockedSample(), nowMillis / 1000L)) {
        BlockedAuthorRecordResult.Added, BlockedAuthorRecordResult.AlreadyBlocked -> {
            removeLocalDanmakuByAuthor(authorId)
            onMessage("已屏蔽", true)
        }
        BlockedAuthorRecordResult.LimitReached -> {
            onMessage("屏蔽人数已达上限", false)
            return
        }
        BlockedAuthorRecordResult.Invalid -> {
            onMessage("屏蔽失败，请稍后再试", false)
            return
        }
    }
    val remote = blockedAuthorRemote ?: return
    danmakuBlockRemoteSync.serialized(accountId, authorId) {
        // A block supersedes a pending unblock of the same author.
        val ticket = danmakuBlockRemoteSync.supersedeByBlock(accountId, authorId)
        if (danmakuBlockRemoteSync.tryBegin(accountId, authorId)) {
            val ok = remote.block(authorId).isRight()
            danmakuBlockRemoteSync.finish(accountId, authorId, ok, ticket)
        }
    }
}

/**
 * Unblocks [authorId] for [accountId]: removes it from the local store, reports the new list and
 * then uploads the unblock; a failed upload stays pending and is retried by the next refresh.
 */
internal suspend fun runUnblockDanmakuAuthor(
    accountId: String,
    authorId: String,
    blockedAuthorStore: BlockedAuthorStore,
    blockedAuthorRemote: BlockedAuthorRemote?,
    danmakuBlockRemoteSync: DanmakuBlockRemoteSync,
    onUnblocked: suspend () -> Unit,
    onEntriesLoaded: suspend (List<BlockedAuthorEntry>) -> Unit,
    onMessage: suspend (String, Boolean) -> Unit,
) {
    if (!blockedAuthorStore.remove(accountId, authorId)) {
        onEntriesLoaded(blockedAuthorStore.entries(accountId))
        return
    }
    danmakuBlockRemoteSync.forget(accountId, authorId)
    onUnblocked()
    onEntriesLoaded(blockedAuthorStore.entries(accountId))
    onMessage("已取消屏蔽", true)
    val remote = blockedAuthorRemote ?: return
    danmakuBlockRemoteSync.serialized(accountId, authorId) {
        val ticket = danmakuBlockRemoteSync.beginUnblock(accountId, authorId)
        val ok = remote.unblock(authorId).isRight()
        danmakuBlockRemoteSync.finishUnblock(accountId, authorId, ok, ticket)
    }
}

/**
 * Reports the local list of [accountId], retries its failed unblock uploads, then merges the
 * server's list into the store (leaving out authors whose unblock is still pending) and reports it
 * again, unless the account changed meanwhile.
 */
internal suspend fun runRefreshDanmakuBlockedAuthors(
    accountId: String,
    isCurrentAccount: () -> Boolean,
    blockedAuthorStore: BlockedAuthorStore,
    blockedAuthorRemote: BlockedAuthorRemote?,
    danmakuBlockRemoteSync: DanmakuBlockRemoteSync,
    onEntriesLoaded: suspend (List<BlockedAuthorEntry>) -> Unit,
) {
    onEntriesLoaded(blockedAuthorStore.entries(accountId))
    val remote = blockedAuthorRemote ?: return
    if (accountId.isBlank()) return
    for (authorId in danmakuBlockRemoteSync.pendingUnblocks(accountId)) {
        danmakuBlockRemoteSync.serialized(accountId, authorId) {
            val ticket = danmakuBlockRemoteSync.tryBeginUnblockRetry(accountId, authorId)
            if (ticket != null) {
                val ok = remote.unblock(authorId).isRight()
                danmakuBlockRemoteSync.finishUnblock(accountId, authorId, ok, ticket)
            }
        }
    }
    val fetched = remote.fetchBlocked().getOrNull() ?: return
    if (!isCurrentAccount()) return
    blockedAuthorStore.syncRemote(
        accountId,
        fetched.filterNot { danmakuBlockRemoteSync.isUnblockPending(accountId, it.userId) },
    )
    onEntriesLoaded(blockedAuthorStore.entries(accountId))
}
