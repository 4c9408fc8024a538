/*
 * Draws a full-width panel of small secondary-coloured text on a rounded secondary page
 * background, with an attention icon placed inside the text. The icon is added as an
 * inline-content placeholder in an annotated string. The matching entry in the inlineContent map
 * then fills the placeholder with the icon, so the icon wraps with the first line of text.
 */
package com.yy.myuko.shared.presentation.screen.auth.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.sp

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.Attention
import com.yy.myuko.shared.presentation.screen.auth.AuthScreenWidgets


@Composable
fun AuthScreenWidgets.AttentionIconText(
    modifier: Modifier = Modifier,
    text: String
) {
    // The background comes before the padding in the modifier chain, so the tinted shape covers
    // the padding as well as the text.
    Text(
        text = buildAnnotatedString {
            // This key must equal the key in the inlineContent map below, or the placeholder gets
            // no icon. The bracketed alternate text stands for the icon in accessibility text.
            appendInlineContent("attentionIcon", "[图标]")
            append(' ')
            append(text)
        },
        color = MyukoTheme.colorScheme.textAndIconColorSecondary,
        inlineContent = mapOf(
            "attentionIcon" to InlineTextContent(
                Placeholder(
                    width = 14.sp,
                    height = 14.sp,
                    placeholderVerticalAlign = PlaceholderVerticalAlign.Center
                )
            ) {
                // The 14.sp placeholder is measured in sp, so the icon scales with the user's font
                // size.
                Image(
                    painter = rememberVectorPainter(AppIcons.Attention),
                    contentDescription = null
                )
            }
        ),
        style = MyukoTheme.typography.bodySmall,
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = MyukoTheme.colorScheme.bgColorSecondaryPage,
                shape = MyukoTheme.shapes.mediumSmall
            )
            .padding(MyukoTheme.paddings.large)
    )
}
