/*
 * Removes items with duplicate keys before they reach a lazy list or grid, since lazy layouts
 * reject repeated keys. Both extension functions pass their input through one shared filter. It
 * keeps the first item for each key and logs a warning naming the repeated keys. Only the filtered
 * list goes on to the standard items call.
 */
package com.yy.myuko.core.ui.foundation.lazy

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import com.yy.myuko.core.platform.logger

/** 按 key 去重（保留首次出现的元素）；发现重复时记录警告，列出重复的 key。*/
private fun <T> distinctByWarning(list: List<T>, keySelector: (T) -> Any): List<T> {
    val seen = HashSet<Any>()
    val result = ArrayList<T>()
    list.forEach { item ->
        val key = keySelector(item)
        // add returns false for a key already seen, so keys a, b, a, c keep the items for a, b and
        // c in their first order.
        if (seen.add(key)) result += item
    }
    if (result.size != list.size) {
        // This second pass over the whole list recomputes every key, and it runs only when
        // something was dropped.
        val freq = list.groupingBy { keySelector(it) }.eachCount()
        val dup = freq.filterValues { it > 1 }.keys
        logger("distinctItems").w {
            "检测到重复 key 已去重：${list.size} → ${result.size} 项，重复 key=$dup" +
                    "；上游分页数据可能存在重复，建议到数据 / 状态层排查根因。"
        }
    }
    return result
}

/** 与 [LazyListScope.items] 签名对齐：先按 [key] 去重，再交给 `items`。*/
public fun <T> LazyListScope.distinctItems(
    items: List<T>,
    key: (T) -> Any,
    contentType: (T) -> Any? = { null },
    itemContent: @Composable LazyItemScope.(T) -> Unit,
) {
    val safe = distinctByWarning(items, key)
    // Every lambda indexes the filtered list, so indices never point into the original items.
    items(
        count = safe.size,
        key = { index -> key(safe[index]) },
        contentType = { index -> contentType(safe[index]) },
    ) { index -> itemContent(safe[index]) }
}

/** [LazyGridScope] 版本：先按 [key] 去重，再交给 `items`。*/
public fun <T> LazyGridScope.distinctItems(
    items: List<T>,
    key: (T) -> Any,
    span: (LazyGridItemSpanScope.(T) -> GridItemSpan)? = null,
    contentType: (T) -> Any? = { null },
    itemContent: @Composable LazyGridItemScope.(T) -> Unit,
) {
    val safe = distinctByWarning(items, key)
    items(
        safe,
        key = key,
        span = span,
        contentType = contentType,
        itemContent = itemContent,
    )
}
