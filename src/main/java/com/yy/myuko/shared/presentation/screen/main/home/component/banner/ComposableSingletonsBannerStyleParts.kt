package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

@Suppress("ktlint")
internal object ComposableSingletonsBannerStyleParts {
    /**
     * Gives a placeholder that fills its parent. clip runs before background, so the color is
     * painted inside the theme's mediumSmall rounded shape; swapping the two would paint square
     * corners.
     */
    val roundedPlaceholderFill: @Composable () -> Unit = @Composable {
        Box(
            Modifier
                .fillMaxSize()
                .clip(MyukoTheme.shapes.mediumSmall)
                .background(MyukoTheme.colorScheme.bgColorSecondaryContainer),
        )
    }
}
