/*
 * Keeps one JSON blob per popup id, so only the most recently put version survives. get validates
 * id, version and hash, entry reports metadata, and retainIds prunes. All of these are
 * synchronized on the instance.
 */
package com.yy.myuko.shared.data.popup

import com.yy.myuko.core.platform.currentTimeMillis

/**
 * Web 弹窗正文缓存：每个弹窗一份 `<id>.json`（[WebPopupBodyDto]），只在 id、内容版本与 hash 都对上时命中。
 */
class WebPopupBodyCache(
    private val store: WebPopupBlobStore,
) {
    /** 取 [popupId] 的 [version] 正文；[contentHash] 非空时还须与正文算出的 hash 一致。 */
    @Synchronized
    fun get(popupId: String, version: Int, contentHash: String = ""): WebPopupBodyDto? {
        // A missing or undecodable blob is treated as a cache miss.
        val body = store.read(nameOf(popupId))
            ?.let { runCatching { popupRulesJson.decodeFromString(WebPopupBodyDto.serializer(), it) }.getOrNull() }
            ?: return null
        // The stored id must match as well, not just the file name.
        if (body.popupId != popupId || body.contentVersion != version) return null
        if (contentHash.isNotEmpty() && !contentHash.equals(body.computedHash(), ignoreCase = true)) return null
        return body
    }

    /** 存一份正文（覆盖同 id 旧版本）。 */
    @Synchronized
    fun put(body: WebPopupBodyDto) {
        store.write(nameOf(body.popupId), popupRulesJson.encodeToString(WebPopupBodyDto.serializer(), body))
    }

    /** 该弹窗的缓存条目；没有为 null。 */
    @Synchronized
    fun entry(popupId: String): WebPopupCacheEntry? {
        val text = store.read(nameOf(popupId)) ?: return null
        val body = runCatching { popupRulesJson.decodeFromString(WebPopupBodyDto.serializer(), text) }.getOrNull() ?: return null
        // The timestamp is the time of this call, not the time the body was written.
        return WebPopupCacheEntry(body.popupId, body.contentVersion, body.computedHash(), body.byteSize(), currentTimeMillis())
    }

    /** 只留 [ids] 里的弹窗正文。 */
    @Synchronized
    fun retainIds(ids: Set<String>) {
        // Only names ending in ".json" are considered. For example, with ids {a} and names a.json,
        // b.json and c.txt, only b.json is deleted.
        store.names().filter { it.endsWith(SUFFIX) && it.removeSuffix(SUFFIX) !in ids }.forEach { store.delete(it) }
    }

    private fun nameOf(popupId: String): String = popupId + SUFFIX

    private companion object {
        const val SUFFIX = ".json"
    }
}
