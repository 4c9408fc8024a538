/*
 * Updates cached message-center data in place so that read state shows up before the server
 * confirms it. Each mark-read helper first returns early without writing if the owner generation
 * is null or the loader has no snapshot. It then edits the snapshot through updateLocalIfOwner,
 * keyed by that generation. msgSessionsLoader builds the sessions loader, whose store reads the
 * GetSessionsUseCase cache.
 */
@file:JvmName("MsgCenterViewModelKt")

package com.yy.myuko.shared.presentation.screen.msg

import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.data.cache.CacheRefreshPolicy
import com.yy.myuko.shared.domain.notification.model.MsgCenterData
import com.yy.myuko.shared.domain.notification.model.Notice
import com.yy.myuko.shared.domain.notification.model.NoticePayload
import com.yy.myuko.shared.domain.notification.usecase.GetSessionsUseCase
import com.yy.myuko.shared.presentation.common.ReadThroughCacheStore
import com.yy.myuko.shared.presentation.common.getKoinAccountOwner
import com.yy.myuko.shared.presentation.common.readNow
import org.koin.mp.KoinPlatformTools
import com.yy.myuko.shared.domain.notice.model.Notice as PlatformNotice

// 把通知列表缓存里所有未读 Notice 标为已读。ownerKey 为空或缓存尚无快照时跳过
fun <P : NoticePayload> markAllReadLocally(loader: CacheFirstLoader<List<Notice<P>>>, expectedOwnerGeneration: String?) {
    if (expectedOwnerGeneration == null || loader.peek() == null) return
    loader.updateLocalIfOwner(expectedOwnerGeneration) { current ->
        current?.map { if (it.isRead) it else it.copy(isRead = true) }
    }
}

// 把平台公告缓存里的未读公告标为已读；没有未读公告时不写缓存
fun markPlatformNoticesReadLocally(loader: CacheFirstLoader<List<PlatformNotice>>, expectedOwnerGeneration: String?) {
    expectedOwnerGeneration ?: return
    val current = loader.peek() ?: return
    // Skips the write when nothing would change. An empty list also passes `all`, so it is never
    // written.
    if (current.all { it.isRead }) return
    loader.updateLocalIfOwner(expectedOwnerGeneration) { list ->
        list?.map { if (it.isRead) it else it.copy(isRead = true) }
    }
}

// 把指定 session 的 unreadCount 清零。ownerKey 为空或缓存尚无快照时跳过
fun markSessionReadLocally(
    loader: CacheFirstLoader<MsgCenterData>,
    expectedOwnerGeneration: String?,
    sessionName: String,
) {
    if (expectedOwnerGeneration == null || loader.peek() == null) return
    loader.updateLocalIfOwner(expectedOwnerGeneration) { current ->
        if (current == null) return@updateLocalIfOwner null
        current.copy(
            grid = current.grid.map { if (it.sessionId == sessionName) it.copy(unreadCount = 0L) else it },
            dynamic = current.dynamic.map { if (it.sessionId == sessionName) it.copy(unreadCount = 0L) else it },
        )
    }
}

// cfMsgSessions 缓存 loader：按账号 owner 隔离，使用实时软刷新策略
internal fun msgSessionsLoader(
    ownerKey: () -> String? = getKoinAccountOwner(),
    peekBlockOthers: Boolean = true,
): CacheFirstLoader<MsgCenterData> = CacheFirstLoader(
    "cfMsgSessions",
    ownerKey,
    ReadThroughCacheStore {
        // GetSessionsUseCase is looked up from the default Koin context each time the store reads,
        // not once when the loader is created.
        readNow { KoinPlatformTools.defaultContext().get().get<GetSessionsUseCase>().cached() }
    },
    CacheRefreshPolicy.realtimeSoft,
)
