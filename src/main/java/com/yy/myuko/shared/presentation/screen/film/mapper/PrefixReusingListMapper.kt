package com.yy.myuko.shared.presentation.screen.film.mapper

/**
 * Maps a list item by item, keeping the mapped items of the longest prefix that is unchanged
 * since the last call, so appending a page maps only the new items and keeps the old instances.
 */
class PrefixReusingListMapper<T, R>(private val mapper: (T) -> R) {
    private var lastSource: List<T> = emptyList()
    private var lastMapped: List<R> = emptyList()

    fun map(source: List<T>): List<R> {
        var reused = 0
        val limit = minOf(source.size, lastSource.size)
        while (reused < limit && source[reused] == lastSource[reused]) reused++
        val mapped = if (reused == source.size && reused == lastMapped.size) {
            lastMapped
        } else {
            lastMapped.subList(0, reused) + source.subList(reused, source.size).map(mapper)
        }
        lastSource = source
        lastMapped = mapped
        return mapped
    }
}
