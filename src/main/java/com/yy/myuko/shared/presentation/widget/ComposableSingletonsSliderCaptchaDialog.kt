/*
 * Provides a close-icon lambda that draws AppIcons.close2 in the theme's average text-and-icon
 * color. It sets a content description, so accessibility services can announce the icon.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.close2

internal object ComposableSingletonsSliderCaptchaDialogKt {
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            AppIcons.close2,
            contentDescription = "\u5173\u95ed",
            tint = MyukoTheme.colorScheme.textAndIconColorAverage
        )
    }
}
