/*
 * Logs, at warn level and deduplicated per source, cases where the top level is not a member yet a
 * current tier could have served as fallback, so the tiers were ignored. Keys are built and
 * deduplicated the same way as in the tier fallback log, with a separate map.
 */
package com.yy.myuko.shared.domain.membership.model

import com.yy.myuko.core.platform.logger
import kotlinx.atomicfu.atomic

object MembershipTopLevelConflictLog {

    private val log = logger("MembershipTopLevelConflict")

    /** 每个 source 最近一次已记录的冲突键, 相同键不重复输出。 */
    private val lastKeyBySource = atomic(emptyMap<String, String>())

    internal fun line(fallback: MembershipTierFallback, source: String): String? {
        val tier = fallback.tier
        // Expiry and name are not part of the key, so a tier whose expiry changes under the same
        // ids and code is not reported again.
        val key = buildString {
            append(fallback.reason)
            append('|')
            append(fallback.topLevelId)
            append('|')
            append(tier.levelId)
            append('|')
            append(tier.levelCode)
        }
        // The map is replaced whole through compare-and-set, retrying if another thread published
        // first; a key equal to the source's last one returns null.
        while (true) {
            val map = lastKeyBySource.value
            if (map[source] == key) return null
            if (lastKeyBySource.compareAndSet(map, map + (source to key))) break
        }
        val topLevel = fallback.topLevelId ?: "空"
        val exp = tier.expireTime.ifBlank { "无" }
        return "顶层与分档不一致 reason=${fallback.reason} topLevelId=$topLevel " +
            "levelId=${tier.levelId} levelCode=${tier.levelCode} name=${tier.name} " +
            "expire=$exp source=$source 顶层非会员忽略tiers"
    }

    fun report(fallback: MembershipTierFallback, source: String) {
        val message = line(fallback, source) ?: return
        log.w { message }
    }
}
