/*
 * Adapts the dynamic-layout RankTitle parameters to the shared widget RankTitle and adds the
 * theme's huge horizontal padding.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.widget.RankTitle

@Composable
fun RankTitle(color: Color? = null, text: String, icon: String? = null) {
    // The named modifier and iconUrl arguments select the imported widget RankTitle rather than
    // this function.
    RankTitle(
        text = text,
        modifier =
            Modifier.padding(
                horizontal = MyukoTheme.paddings.huge,
            ),
        color = color,
        iconUrl = icon,
    )
}
