package com.yy.myuko.core.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentCompositeKeyHashCode
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import com.yy.myuko.core.ui.foundation.animate.LocalSharedTransitionScope

/*
 * 容器变换 token：由语义 seed 与位置片段（当前组合的 CompositeKeyHashCode）拼成，
 * 用于共享元素的源/目标配对。
 */

/**
 * Plain string concatenation. For example, seed "detail" with key 42 gives "ct-detail-42". A
 * null seed or key is printed as "null".
 */
fun containerTransformToken(seed: Any?, positionKey: Any?): String = "ct-$seed-$positionKey"

/**
 * 生成稳定的 token：
 * ```
 * val token = containerTransformToken("detail", relatedId)
 * ```
 */
fun containerTransformTokenAt(seed: Any?, positionKey: Any?): String = containerTransformToken(seed, positionKey)

/**
 * 取得在共享元素配对中使用的稳定 token。
 * 返回 null：当前没有 [LocalSharedTransitionScope] 提供的作用域，容器变换会跳过。
 */
@Composable
fun rememberContainerTransformToken(seed: Any?): String? {
    // Returns before any remember call when no scope is provided.
    if (LocalSharedTransitionScope.current == null) return null
    val compositeKeyHash = currentCompositeKeyHashCode
    // A new factory is stored when either the seed (by instance) or the position hash changes.
    val factory = remember(seed, compositeKeyHash) { { containerTransformToken(seed, compositeKeyHash) } }
    // The saved value is keyed only by the seed. It survives recreation, and a change in
    // position alone keeps the previously saved token.
    return rememberSaveable(seed, init = factory)
}

/**
 * 记住一个按需点亮的容器变换（详见 [OnDemandContainerTransform]）。
 *
 * - 无共享过渡作用域：返回 null。
 *
 * 用法（两个页面传同一个 [seed]）：
 * ```kotlin
 * val container = rememberOnDemandContainerTransform(playlistId)
 * ```
 */
@Composable
fun rememberOnDemandContainerTransform(seed: Any?): OnDemandContainerTransform? {
    if (LocalSharedTransitionScope.current == null) return null
    // Not saveable: a new instance, with arm count back to 0, is created on recreation or when
    // the seed (by equals) or the position hash changes.
    val compositeKeyHash = currentCompositeKeyHashCode
    return remember(seed, compositeKeyHash) { OnDemandContainerTransform(seed, compositeKeyHash) }
}
