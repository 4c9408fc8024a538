/*
 * Supplies an icon lambda for a checkbox that takes the checked state. When the state is true, it
 * draws the Check1 icon built from a brush in the theme's brand color.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.Check1

internal object ComposableSingletonsICheckboxKt {
    // Shows the check mark only while checked.
    internal val checkedIcon: @Composable (Boolean) -> Unit = { checked ->
        if (checked) {
            // Color.Unspecified makes Icon apply no color filter, so the drawn colors are the
            // vector's own. The null contentDescription leaves the icon without an accessibility
            // label.
            Icon(
                AppIcons.Check1(SolidColor(MyukoTheme.colorScheme.brandColor)),
                contentDescription = null,
                tint = Color.Unspecified
            )
        }
    }
}
