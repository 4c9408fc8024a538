/*
 * Two dialog building blocks. AppDialog puts a fixed-width, rounded card inside AnimatedDialog,
 * with the title, then the caller's content, then a row of up to three text actions. DialogContent
 * is the same card layout without a dialog or fixed width, for callers that supply their own
 * window and buttons. The two keep separate dismiss paths: onDismiss handles the window's dismiss
 * request, while the dismiss action runs onDismissAction, which defaults to onDismiss.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.AnimatedDialog

/**
 * The app's titled dialog: [content] under the title, then the actions: an optional neutral one,
 * the dismiss one when [dismissText] is given (it runs [onDismissAction]), and the confirm one.
 */
@Composable
fun AppDialog(
    visible: Boolean,
    title: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismissText: String? = null,
    onDismissAction: () -> Unit = onDismiss,
    confirmEnabled: Boolean = true,
    neutralText: String? = null,
    neutralOnClick: () -> Unit = {},
    properties: DialogProperties = DialogProperties(),
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // onDismiss is what AnimatedDialog calls for a dismiss request; the visible flag is owned by
    // the caller, who must hide the dialog in that callback.
    AnimatedDialog(visible = visible, onDismissRequest = onDismiss, properties = properties) {
        Column(
            Modifier.width(280.dp)
                .background(MyukoTheme.colorScheme.bgColorContainer, RoundedCornerShape(12.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SingleText(title, color = MyukoTheme.colorScheme.textAndIconColorPrimary, fontWeight = FontWeight.Medium)
            content()
            // Actions run left to right as neutral, dismiss, confirm, spaced evenly; the confirm
            // action is always present.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                if (neutralText != null) DialogAction(neutralText, true, neutralOnClick, secondary = true)
                if (dismissText != null) DialogAction(dismissText, true, onDismissAction, secondary = true)
                DialogAction(confirmText, confirmEnabled, onConfirm, secondary = false)
            }
        }
    }
}

/**
 * Colour precedence is disabled, then secondary, then brand. Neutral and dismiss are always
 * enabled, so only the confirm action can show the disabled colour.
 */
@Composable
private fun DialogAction(text: String, enabled: Boolean, onClick: () -> Unit, secondary: Boolean) = SingleText(
    text,
    Modifier.clickable(enabled = enabled, onClick = onClick).padding(8.dp),
    color = when {
        !enabled -> MyukoTheme.colorScheme.textAndIconColorDisabled
        secondary -> MyukoTheme.colorScheme.textAndIconColorSecondary
        else -> MyukoTheme.colorScheme.brandColor
    },
)

/** A dialog's card on the container color: [title], then [content], then [buttons]. */
@Composable
fun DialogContent(
    title: @Composable () -> Unit,
    buttons: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first, so any size or padding it sets applies outside the card's
    // background and inner padding.
    Column(
        modifier.background(MyukoTheme.colorScheme.bgColorContainer, RoundedCornerShape(12.dp)).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        title()
        content()
        buttons()
    }
}
