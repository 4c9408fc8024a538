/*
 * Holds shared no-op lambdas for slots that take a scoped lambda but should draw nothing: two use
 * RowScope as receiver and one uses BoxScope.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsHorizontalMediaListItemKt {
    internal val firstEmptyRowContent: @Composable RowScope.() -> Unit = {}

    internal val secondEmptyRowContent: @Composable RowScope.() -> Unit = {}

    internal val emptyBoxContent: @Composable BoxScope.() -> Unit = {}
}
