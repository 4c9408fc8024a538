/*
 * Keeps content lambdas for column-scoped and row-scoped slots as stored values, so every read of
 * a field returns the same lambda instance.
 */
package com.yy.myuko.feature.dynamiclayout.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.yy.myuko.feature.dynamiclayout.RenderChildren

// 不捕获任何值的 slot lambda，由 Compose 编译器提升为单例，只负责渲染子节点。
internal object ComposableSingletons {

    internal object BasicComponentsKt {
        internal val cardContentA: @Composable (ColumnScope.() -> Unit) =
            { RenderChildren() }

        /**
         * cardContentB has the same body as cardContentA but is a separate field holding its own
         * instance.
         */
        internal val cardContentB: @Composable (ColumnScope.() -> Unit) =
            { RenderChildren() }

        internal val buttonContent: @Composable (RowScope.() -> Unit) =
            { RenderChildren() }
    }
}
