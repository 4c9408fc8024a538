/*
 * Keeps, per account owner, the last first screen of play history in a process-wide map and in the
 * disk cache. Reads try memory before disk; writes cap the list, update memory at once and reach
 * disk only while the owner check holds. It also merges recent local plays ahead of a cloud list
 * and rewrites the meRecords snapshot.
 */
package com.yy.myuko.shared.presentation.screen.history

import com.yy.myuko.business.base.domain.PageInfo
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.cache.RawResponseCacheStore
import com.yy.myuko.shared.data.cache.defaultSnapshotDisk
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory
import com.yy.myuko.shared.domain.playhistory.model.uniqueKey
import com.yy.myuko.shared.presentation.screen.main.me.HistorySnap
import com.yy.myuko.shared.presentation.screen.main.me.MeRecordsSnapshot
import kotlinx.serialization.Serializable

/**
 * 历史页首屏记忆：按账号（"user:<id>" 或 "guest"）记下上次展示的首屏，进页时先用它出首帧。
 * 内存里一份，磁盘（[RawResponseCache]）一份。
 */
internal object HistoryFirstScreenMemo {
    data class Screen(
        val owner: String,
        val items: List<PlayHistory>,
        val pageInfo: PageInfo?,
        val isLocalMode: Boolean,
    )

    /**
     * Disk form of a screen; the paging fields default to null, so entries stored without them
     * still decode.
     */
    @Serializable
    private data class Stored(
        val items: List<HistorySnap>,
        val total: Int? = null,
        val pages: Int? = null,
        val isLocalMode: Boolean = false,
    )

    private const val KEY = "history:first_screen"
    /**
     * Applied before both the memory write and the disk write, so entries written here hold at
     * most 60 items.
     */
    private const val MAX_ITEMS = 60
    /**
     * Guarded by synchronizing on the map itself; nothing in this object removes entries.
     */
    private val memory = HashMap<String, Screen>()

    /** 登录用户为 "user:<id>"，已登出为 "guest"，未知为 null。 */
    fun ownerOf(state: LoginState?): String? = when (state) {
        is LoginState.LoggedIn -> "user:${state.userId.orEmpty()}"
        LoginState.LoggedOut -> "guest"
        else -> null
    }

    fun read(owner: String, disk: RawResponseCache?): Screen? {
        synchronized(memory) { memory[owner] }?.let { return it }
        // No cache, no stored entry or a thrown read error all give null.
        val stored = disk?.let { runCatching { it.read(RawResponseCache.ownerKey(owner, KEY), Stored.serializer()) }.getOrNull() } ?: return null
        val pageInfo = if (stored.total != null && stored.pages != null) PageInfo(stored.total, stored.pages) else null
        return Screen(owner, stored.items.map { it.toDomain() }, pageInfo, stored.isLocalMode)
    }

    /** 写入首屏；[stillOwner] 在写盘前再确认一次账号未变。 */
    fun write(
        owner: String,
        items: List<PlayHistory>,
        pageInfo: PageInfo?,
        isLocalMode: Boolean,
        disk: RawResponseCache?,
        stillOwner: () -> Boolean,
    ) {
        val kept = items.take(MAX_ITEMS)
        // Memory is updated before the owner check, which guards only the disk write; a failed
        // disk write is dropped.
        synchronized(memory) { memory[owner] = Screen(owner, kept, pageInfo, isLocalMode) }
        if (disk == null || !stillOwner()) return
        runCatching {
            disk.write(
                RawResponseCache.ownerKey(owner, KEY),
                Stored.serializer(),
                Stored(kept.map { HistorySnap.of(it) }, pageInfo?.total, pageInfo?.pages, isLocalMode),
            )
        }
    }

    /** 本机较新的记录放到头部，去掉云端里与之重复的条目；都按最近播放排序。 */
    fun mergeLocalIntoHead(local: List<PlayHistory>, cloud: List<PlayHistory>): List<PlayHistory> {
        if (local.isEmpty()) return cloud
        // With an empty cloud list the threshold is Long.MIN_VALUE, so all local entries go to the
        // head.
        val newestCloud = cloud.maxOfOrNull { it.lastPlayTime } ?: Long.MIN_VALUE
        // For example, with the newest cloud play at 100 and local plays at 120 and 90, only the
        // 120 entry leads; the 90 entry shows only through a matching cloud entry.
        val head = local.filter { it.lastPlayTime >= newestCloud }.sortedByDescending { it.lastPlayTime }
        val headKeys = head.map { it.uniqueKey() }.toSet()
        // A cloud entry that also stands locally with a newer update takes the local copy.
        val rest = cloud.filter { it.uniqueKey() !in headKeys }.map { c ->
            local.firstOrNull { it.uniqueKey() == c.uniqueKey() && it.updatedAt > c.updatedAt } ?: c
        }
        return head + rest
    }
}

/** 把 meRecords 磁盘快照按 [change] 改写（没有活跃加载器时用）。 */
internal fun persistMeRecordsSnapshot(owner: String, change: (MeRecordsSnapshot?) -> MeRecordsSnapshot?) {
    val cache = defaultSnapshotDisk() ?: return
    val store = RawResponseCacheStore(cache, "meRecords", MeRecordsSnapshot.serializer())
    val current = runCatching { store.read(owner, "default") }.getOrNull()
    // A null from change leaves the disk as it is rather than deleting the snapshot.
    val next = change(current) ?: return
    if (next != current) runCatching { store.write(owner, "default", next) }
}
