package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel
import org.koin.mp.KoinPlatform

/**
 * 詳情頁「相關推薦」結果的記憶體快取（鍵為 `owner|videoId`），可 write-through 到 disk 盤。
 *
 * @param ttlMs 條目有效期：超過即視為 miss。
 * @param capacity 記憶體條目上限；滿了先淘汰最早插入的條目。
 * @param disk write-through 的 disk 盤；null 時只用記憶體。
 * @param nowMs 判定新鮮度用的時鐘。
 */
class DetailRecommendationsMemo(
    private val ttlMs: Long,
    private val capacity: Int,
    private val disk: DetailRecommendationsSnapshots?,
    private val nowMs: () -> Long,
) {
    /** 生產路徑的建構入口：TTL 30 分鐘、上限 20 條，接上 disk 盤。 */
    constructor(snapshots: DetailRecommendationsSnapshots?) : this(
        ttlMs = 1_800_000L,
        capacity = 20,
        disk = snapshots,
        nowMs = { currentTimeMillis() },
    )

    /** 快取的 films ＋寫入當下的時間。 */
    class Entry(val films: List<FilmUiModel>, val savedAtMs: Long)

    // 插入序即淘汰序（重複寫入先 remove 再 put → 回到尾）。變更一律在 lock 內。
    private val lock = Any()
    private val entries = LinkedHashMap<String, Entry>()

    private fun keyOf(owner: String, videoId: String): String = "$owner|$videoId"

    /** 清除該 owner 的所有條目。前綴含分隔 `|`，避免誤中以同樣字串開頭的其他 owner。 */
    fun clearOwner(owner: String) {
        val prefix = "$owner|"
        synchronized(lock) { entries.keys.removeAll { it.startsWith(prefix) } }
    }

    /** disk 盤目前的 owner；沒有 disk 時為 null。 */
    fun currentOwner(): String? = disk?.currentOwner()

    /**
     * 取回某支 videoId 的 films：先查記憶體（過期即移除），未命中再查 disk；
     * disk fresh 命中時提升回記憶體。owner 為 null、miss 或不新鮮一律回 null。
     */
    internal fun get(owner: String?, videoId: String): List<FilmUiModel>? {
        if (owner == null) return null
        synchronized(lock) {
            val key = keyOf(owner, videoId)
            entries[key]?.let { entry ->
                // RAM 命中但已過 TTL → 移除並落到 disk 段。
                if (nowMs() - entry.savedAtMs <= ttlMs) return entry.films
                entries.remove(key)
            }
        }
        // disk 讀在鎖外進行。
        val hit = disk?.peek(owner, videoId)?.takeIf { it.fresh } ?: return null
        synchronized(lock) {
            val key = keyOf(owner, videoId)
            // 只在記憶體尚無該鍵時提升；容量滿先淘汰最早的條目。
            if (entries[key] == null) {
                while (entries.size >= capacity) entries.remove(entries.keys.first())
                // The promoted entry keeps the disk savedAtMs, so its TTL still runs from the
                // original write, not from the promotion.
                entries[key] = Entry(hit.films, hit.savedAtMs)
            }
        }
        // The disk films are returned even when memory already held the key and no promotion
        // happened.
        return hit.films
    }

    /**
     * first frame 用的同步窺探：有 disk 時 owner 須為 disk 盤目前的 owner。記憶體有未過期條目
     * 即以 `fresh=true` 回，否則交給 disk 盤的 peek；沒有則回 null。
     */
    fun peekFirstFrame(owner: String?, videoId: String): DetailRecsPeek? {
        if (owner == null) return null
        // With a disk, any owner other than the disk's current owner gets null, even if memory
        // holds its entry.
        if (disk != null && owner != disk.currentOwner()) return null
        synchronized(lock) {
            val hit = entries[keyOf(owner, videoId)]
            // The TTL bound is inclusive: saved at 0 with ttlMs 1_800_000, a read at 1_800_000
            // still hits.
            if (hit != null && nowMs() - hit.savedAtMs <= ttlMs) {
                return DetailRecsPeek(hit.films, fresh = true, savedAtMs = hit.savedAtMs)
            }
        }
        // Unlike get, the disk result is passed on as is, so a non-fresh peek reaches the caller
        // with fresh=false.
        return disk?.peek(owner, videoId)
    }

    /**
     * 寫入記憶體並 write-through 到 disk 盤。空 films／null owner 不存。
     */
    internal fun put(owner: String?, videoId: String, films: List<FilmUiModel>) {
        if (owner == null || films.isEmpty()) return
        synchronized(lock) {
            val key = keyOf(owner, videoId)
            entries.remove(key)
            // 容量滿先淘汰最早的條目。
            while (entries.size >= capacity) entries.remove(entries.keys.first())
            entries[key] = Entry(films, nowMs())
        }
        disk?.put(owner, videoId, films)
    }

    companion object {
        /**
         * 從 Koin root scope 取共享實例；Koin 未啟動、未註冊或取用失敗時回 null。
         */
        fun fromKoinOrNull(): DetailRecommendationsMemo? = try {
            KoinPlatform.getKoinOrNull()?.scopeRegistry?.rootScope
                ?.getOrNull<DetailRecommendationsMemo>()
        } catch (_: Throwable) {
            null
        }
    }
}
