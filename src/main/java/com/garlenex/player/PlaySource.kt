/*
 * Steps through candidate URLs in order and never goes back; with an empty list, current is null
 * and switching fails.
 */
package com.garlenex.player

/**
 * 一个播放内容的候选数据源（主源与备用源），[current] 为正在使用的一个。
 */
class PlaySource(val urls: List<String>) {
    private var index = 0

    val current: String? get() = urls.getOrNull(index)

    /** 切到下一个数据源；已无可切时返回 false。 */
    fun switchToNext(): Boolean {
        if (index + 1 >= urls.size) return false
        index++
        return true
    }
}
