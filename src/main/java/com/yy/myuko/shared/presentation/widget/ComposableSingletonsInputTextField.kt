/*
 * Provides decoration box lambdas that only invoke the inner text field, adding nothing around it
 * while running with BoxScope as receiver.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsInputTextFieldKt {
    internal val firstDecorationBox: @Composable BoxScope.(innerTextField: @Composable () -> Unit) -> Unit = { innerTextField ->
        innerTextField()
    }

    private val secondDecorationBox: @Composable BoxScope.(innerTextField: @Composable () -> Unit) -> Unit = { innerTextField ->
        innerTextField()
    }
}
