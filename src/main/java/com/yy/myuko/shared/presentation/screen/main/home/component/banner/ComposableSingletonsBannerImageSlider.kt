/*
 * Holds shared lambda instances for the banner image slider. Two are no-op slots, one for a page
 * overlay and one for an indicator. The third fills its box with the theme's secondary container
 * color as a placeholder.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

@Suppress("ktlint")
internal object ComposableSingletonsBannerImageSlider {
    val emptyPageOverlay: @Composable BoxScope.(Int) -> Unit = { _ -> }

    val placeholderFill: @Composable () -> Unit = @Composable {
        Box(
            Modifier
                .fillMaxSize()
                .background(MyukoTheme.colorScheme.bgColorSecondaryContainer),
        )
    }

    val emptyIndicator: @Composable BoxScope.(Int, Int) -> Unit = { _, _ -> }
}
