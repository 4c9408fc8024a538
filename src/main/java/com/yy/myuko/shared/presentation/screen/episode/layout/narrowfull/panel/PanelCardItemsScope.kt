/*
 * Collects card slots in declaration order: item adds its lambda as is, and items wraps each list
 * element in its own zero-argument slot, so n elements add n entries and an empty list adds none.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel

import androidx.compose.runtime.Composable

/**
 * 面板卡片内容构建作用域。
 *
 * 调用方在 lambda 内以 [item] / [items] 声明卡片列表；[entries] 是按声明顺序排列的槽位列表。
 */
internal class PanelCardItemsScope {
    private val _entries = mutableListOf<@Composable () -> Unit>()

    /** 已声明的卡片槽位（有序）。 */
    val entries: List<@Composable () -> Unit> get() = _entries

    /** 声明一张卡片。 */
    fun item(content: @Composable () -> Unit) {
        _entries += content
    }

    /** 声明一组卡片（一项一张）。 */
    fun <T> items(list: List<T>, itemContent: @Composable (T) -> Unit) {
        list.forEach { element -> _entries += { itemContent(element) } }
    }
}
