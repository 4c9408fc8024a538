/*
 * Holds two lambdas that each draw a RingProgressIndicator in the theme's brand color. They are
 * separate instances with identical output, and both read the color from MyukoTheme at composition
 * time.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.runtime.Composable
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.RingProgressIndicator

internal object ComposableSingletonsLoadingIndicatorRowKt {
    internal val firstLoadingIndicator: @Composable () -> Unit = {
        RingProgressIndicator(color = MyukoTheme.colorScheme.brandColor)
    }

    internal val secondLoadingIndicator: @Composable () -> Unit = {
        RingProgressIndicator(color = MyukoTheme.colorScheme.brandColor)
    }
}
