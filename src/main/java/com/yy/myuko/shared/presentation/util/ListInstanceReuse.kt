/*
 * Rebuilds a list so that each item equal to an earlier item with the same key keeps the earlier
 * instance, which lets identity checks treat it as unchanged.
 */
package com.yy.myuko.shared.presentation.util

inline fun <T, K> List<T>.reusingEqualItemsFrom(
    previous: List<T>,
    key: (T) -> K,
): List<T> {
    if (this === previous) return previous
    if (previous.isEmpty()) return this

    // Only the first previous item for each key is kept, so duplicate keys all reuse that one.
    val previousByKey = HashMap<K, T>(previous.size * 2)
    previous.forEach { item ->
        val itemKey = key(item)
        if (!previousByKey.containsKey(itemKey)) {
            previousByKey[itemKey] = item
        }
    }

    var reusedWholeList = this.size == previous.size
    val reused = ArrayList<T>(this.size)
    forEachIndexed { index, candidate ->
        val reusedItem = reusingIfEqual(candidate, previousByKey[key(candidate)])
        if (reusedWholeList && reusedItem !== previous[index]) reusedWholeList = false
        reused.add(reusedItem)
    }

    // Returns previous itself only when the sizes match and every position got back the instance
    // at that same index.
    return if (reusedWholeList) previous else reused
}

inline fun <T> reusingIfEqual(candidate: T, previous: T?): T {
    return if (previous != null && previous == candidate) previous else candidate
}
