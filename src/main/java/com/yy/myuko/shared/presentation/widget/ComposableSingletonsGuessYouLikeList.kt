/*
 * Holds two separate no-op item lambdas for a lazy list, each run with LazyItemScope as receiver
 * and drawing nothing.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsGuessYouLikeListKt {
    internal val firstEmptyItem: @Composable LazyItemScope.() -> Unit = {}

    internal val secondEmptyItem: @Composable LazyItemScope.() -> Unit = {}
}
