/*
 * Ensures each eligible candidate has a verified body in the cache. cachedCandidates never touches
 * the network. readyCandidates runs ensure on each eligible candidate in turn and keeps only those
 * that succeed. An Unavailable answer is remembered per popup and version in separate settings,
 * while other failures and mismatches are retried on the next call. WebPopupSlotSource refreshes
 * the rules feed before asking for ready candidates.
 */
package com.yy.myuko.shared.data.popup

import com.russhwolf.settings.Settings
import com.yy.myuko.core.platform.thisLogger

/**
 * Web 弹窗正文：缓存里有对得上的就用，没有就经 [api] 拉一次并存入 [cache]。
 * 服务端答"不可用"的内容版本记在 [idKeyValues]（`body_unavailable.<id>`），同一版本不再拉。
 */
class WebPopupBodies(
    private val api: WebPopupBodyApi,
    private val cache: WebPopupBodyCache,
    private val repository: PopupRulesRepository,
    private val idKeyValues: Settings,
) {
    private val logger = thisLogger()

    /** 候选的正文，只查缓存。 */
    fun cached(candidate: PopupCandidate): WebPopupBodyDto? =
        cache.get(candidate.popupId, candidate.version, candidate.contentHash)

    /** 可出且正文已在缓存里的候选（不联网）。 */
    fun cachedCandidates(): List<PopupCandidate> =
        repository.eligible().map { it.toCandidate() }.filter { cached(it) != null }

    /** 可出的候选：缺正文的先拉一次，拉不到的跳过。 */
    suspend fun readyCandidates(): List<PopupCandidate> =
        repository.eligible().map { it.toCandidate() }.filter { ensure(it) }

    /** 确保候选的正文在缓存里。 */
    suspend fun ensure(candidate: PopupCandidate): Boolean {
        if (cached(candidate) != null) return true
        val unavailableKey = KEY_UNAVAILABLE + candidate.popupId
        // Only an exact version match blocks the fetch. A new content version is requested again.
        if (idKeyValues.getIntOrNull(unavailableKey) == candidate.version) return false
        return when (val result = api.fetch(candidate.popupId, candidate.version)) {
            is WebPopupBodyResult.Ok -> {
                val body = result.body
                // An empty expected hash skips the check. The comparison ignores case.
                val hashOk = candidate.contentHash.isEmpty() || candidate.contentHash.equals(body.computedHash(), ignoreCase = true)
                // A mismatched body is neither cached nor marked unavailable, so it is fetched
                // again next time.
                if (body.contentVersion != candidate.version || !hashOk) {
                    logger.w { "web_popup body mismatch ${candidate.popupId}@${candidate.version}" }
                    false
                } else {
                    cache.put(body)
                    true
                }
            }
            is WebPopupBodyResult.Unavailable -> {
                idKeyValues.putInt(unavailableKey, candidate.version)
                false
            }
            else -> {
                logger.i { "web_popup body ${candidate.popupId} not fetched: $result" }
                false
            }
        }
    }

    private companion object {
        const val KEY_UNAVAILABLE = "body_unavailable."
    }
}

/** 自定义弹窗 slot 的 Web 来源：先刷新规则，再给出正文就绪的候选。 */
class WebPopupSlotSource(
    private val feed: WebPopupFeed,
    private val bodies: WebPopupBodies,
) {
    suspend fun candidates(): List<PopupCandidate> {
        // Runs first so eligibility is read from freshly accepted rules.
        feed.refresh()
        return bodies.readyCandidates()
    }

    fun cachedCandidates(): List<PopupCandidate> = bodies.cachedCandidates()
}
