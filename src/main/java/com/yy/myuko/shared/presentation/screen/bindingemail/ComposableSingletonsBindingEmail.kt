/*
 * Shows the email-binding hint as one Text in the theme's average text and icon colour at the
 * small body font size; the ColumnScope extension just runs that shared lambda.
 */
package com.yy.myuko.shared.presentation.screen.bindingemail

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/**
 * Held as a top-level lambda, so each call to BindingEmailDescription reuses this one value.
 */
internal val bindingEmailHintContent: @Composable ColumnScope.() -> Unit = {
    val theme = MyukoTheme
    Text(
        text = "为保障您的账号安全，建议您绑定常用邮箱",
        color = theme.colorScheme.textAndIconColorAverage,
        fontSize = theme.typography.bodySmall.fontSize,
    )
}

/** The hint under the binding screen's title bar. */
@Composable
internal fun ColumnScope.BindingEmailDescription() = bindingEmailHintContent()
