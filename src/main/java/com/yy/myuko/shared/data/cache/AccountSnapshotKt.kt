@file:JvmName("AccountSnapshotKt")
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.yy.myuko.shared.data.cache

import com.yy.myuko.shared.domain.auth.AuthRepository
import org.koin.core.qualifier.named
import org.koin.mp.KoinPlatform

/**
 * Reads the login owner key from Koin on each call; null when Koin, the auth repository or its
 * login state is unavailable.
 */
internal val koinLoginOwner: () -> String? = {
    runCatching {
        // Any failure while resolving Koin or the auth repository becomes null instead of
        // propagating.
        KoinPlatform.getKoinOrNull()
            ?.scopeRegistry
            ?.rootScope
            ?.getOrNull<AuthRepository>()
            ?.loginState
            ?.value
            ?.let { RawResponseCache.ownerKeyOf(it) }
    }.getOrNull()
}

internal fun defaultSnapshotDisk(): RawResponseCache? =
    runCatching {
        KoinPlatform.getKoinOrNull()
            ?.scopeRegistry
            ?.rootScope
            ?.getOrNull<RawResponseCache>(named("rawCacheAccountSnapshot"))
    }.getOrNull()

/** Keeps the first occurrence of each id in order; returns the list itself when no id repeats. */
private fun <E> List<E>.distinctByIdKeepFirst(id: (E) -> Any?): List<E> {
    // Allocates only once a repeated id is found, then rebuilds from the start; ids [a, b, a, c]
    // give [a, b, c].
    if (size < 2) return this
    val seen = HashSet<Any?>(size * 2)
    for (i in indices) {
        if (seen.add(id(this[i]))) continue
        val out = ArrayList<E>()
        seen.clear()
        for (element in this) if (seen.add(id(element))) out.add(element)
        return out
    }
    return this
}

/**
 * Deduplicates [next] by [id] (first occurrence wins) and folds it into [previous], reusing the
 * previous item instance whenever an item with the same id is equal. Order follows [next]; an
 * unchanged result returns [previous] itself.
 */
internal fun <E> mergeById(
    previous: List<E>,
    next: List<E>,
    id: (E) -> Any?,
): List<E> {
    val deduped = next.distinctByIdKeepFirst(id)
    // Returning previous itself keeps reference identity when nothing changed.
    if (previous == deduped) return previous
    if (previous.isEmpty() || deduped.isEmpty()) return deduped
    val prior = previous.associateBy(id)
    // Keeps the old instance for equal items: previous [B1], next [B2 equal to B1, C] gives [B1,
    // C].
    return deduped.map { item -> prior[id(item)]?.takeIf { it == item } ?: item }
}
