/*
 * Every property here is one shared, empty composable lambda; they differ only in receiver scope
 * (BoxScope, ColumnScope or none) and, for one, a Dp-supplier parameter.
 */
package com.yy.myuko.feature.videoplayer.ui.vertical

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

// Empty default slot contents for the vertical video scaffold.
internal object `ComposableSingletons$VerticalVideoScaffoldKt` {
    /**
     * Emits no nodes and reads no state, so using it leaves the Box slot empty.
     */
    internal val `lambda$973970491`: @Composable BoxScope.() -> Unit = {}

    internal val `lambda$-2144695657`: @Composable BoxScope.() -> Unit = {}

    internal val `lambda$-87291263`: @Composable () -> Unit = {}

    internal val `lambda$1701460147`: @Composable ColumnScope.() -> Unit = {}

    internal val `lambda$1014447879`: @Composable ColumnScope.() -> Unit = {}

    internal val `lambda$-632398694`: @Composable ColumnScope.() -> Unit = {}

    internal val `lambda$520926203`: @Composable BoxScope.() -> Unit = {}

    internal val `lambda$-1442293181`: @Composable BoxScope.() -> Unit = {}

    /**
     * Takes a () -> Dp supplier but never invokes it, so no Dp is computed.
     */
    internal val `lambda$1798004098`: @Composable BoxScope.(() -> Dp) -> Unit = {}
}
