/*
 * Draws a centred horizontal row of page indicator bars, one per page of the given PagerState,
 * with 12dp gaps between them. Each bar is 16 by 5 dp with the theme's small shape. The bar for
 * the current page uses the brand colour and the others use the disabled text-and-icon colour.
 */
package com.yy.myuko.shared.presentation.screen.splash.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

@Composable
fun SplashPagerSlider(pageState: PagerState) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp, alignment = Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        // pageCount and currentPage are read from the pager state, so the row updates as the pager
        // moves. With zero pages, nothing is drawn.
        repeat(pageState.pageCount) { index ->
            Box(
                modifier = Modifier
                    .size(width = 16.dp, height = 5.dp)
                    .background(
                        color = if (index == pageState.currentPage) {
                            MyukoTheme.colorScheme.brandColor
                        } else {
                            MyukoTheme.colorScheme.textAndIconColorDisabled
                        },
                        shape = MyukoTheme.shapes.small,
                    ),
            )
        }
    }
}
