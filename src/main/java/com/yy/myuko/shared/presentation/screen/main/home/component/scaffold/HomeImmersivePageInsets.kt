/*
 * Holds one spacing for the page content and one for the overlay. homeImmersivePageInsets puts the
 * spacing in only one of them, and Zero sets both to zero.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 首页品类页面的沉浸式 inset。 */
@Immutable
internal data class HomeImmersivePageInsets(
    val content: Dp,
    val overlay: Dp,
) {
    companion object {
        val Zero = HomeImmersivePageInsets(content = 0.dp, overlay = 0.dp)
    }
}
