/*
 * Renders the auth screen heading: a multi-line main title in a bundled custom font with an
 * optional brand-tinted decor icon, above a subtitle made of text segments where highlighted ones
 * get the brand color and medium weight. The map-based overload turns each entry into an
 * AuthTextSegment and hands off to the config-based overload, which does all the drawing.
 */
package com.yy.myuko.shared.presentation.screen.auth.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.Res
import com.yy.myuko.shared.rtws_yueroundedgothic_demo
import com.yy.myuko.shared.domain.auth.model.AuthTextSegment
import com.yy.myuko.shared.domain.auth.model.AuthTitleConfig
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.AuthLine
import org.jetbrains.compose.resources.Font

@Composable
fun AuthTitle(
    mainTitleLines: List<String>,
    subTitleSegments: Map<String, Boolean>,
    showDecorIcon: Boolean = true,
) {
    // Each map entry becomes one segment, in the map's iteration order, and keys are unique, so
    // the same text cannot appear as two segments; e.g. {"Hi ": false, "there": true} gives two
    // segments with only "there" highlighted.
    val segments = subTitleSegments.map { (text, highlighted) ->
        AuthTextSegment(text = text, highlighted = highlighted)
    }
    
    AuthTitle(
        AuthTitleConfig(
            mainTitleLines = mainTitleLines,
            subTitleSegments = segments,
            showDecorIcon = showDecorIcon
        )
    )
}

@Composable
fun getCustomFontFamily() = FontFamily(
    Font(
        resource = Res.font.rtws_yueroundedgothic_demo,
        weight = FontWeight.Normal,
    )
)

@Composable
fun AuthTitle(config: AuthTitleConfig) {
    Column(
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        horizontalAlignment = Alignment.Start
    ) {
        // Both children start at top-start, so the Box takes the size of the larger child and the
        // icon is pinned to its bottom-right corner.
        Box(
            contentAlignment = Alignment.TopStart,
        ) {
            if (config.showDecorIcon) {
                Icon(
                    imageVector = AppIcons.AuthLine,
                    contentDescription = "AuthLine",
                    modifier = Modifier.align(Alignment.BottomEnd),
                    tint = MyukoTheme.colorScheme.brandColor
                )
            }
            // The end and bottom padding leave room at the bottom-end corner where the icon is
            // aligned.
            val padding = MyukoTheme.paddings.extraSmall
            // The lines are joined with newlines into one Text, and the explicit font family and
            // 30.sp size override those fields of titleLarge.
            Text(
                text = config.mainTitleLines.joinToString("\n"),
                modifier = Modifier.padding(
                    end = padding,
                    bottom = padding
                ),
                fontFamily = getCustomFontFamily(),
                fontSize = 30.sp,
                style = MyukoTheme.typography.titleLarge
            )
        }

        val annotatedText = buildAnnotatedString {
            // A null fontWeight keeps plain segments at bodyMedium's weight, and segments are
            // appended with no separator, so any spacing must be inside the texts.
            config.subTitleSegments.forEach { segment ->
                val spanStyle = SpanStyle(
                    color = if (segment.highlighted) 
                        MyukoTheme.colorScheme.brandColor 
                    else 
                        MyukoTheme.colorScheme.textAndIconColorAverage,
                    fontWeight = if (segment.highlighted) 
                        FontWeight.Medium 
                    else 
                        null
                )
                
                withStyle(style = spanStyle) {
                    append(segment.text)
                }
            }
        }

        Text(
            text = annotatedText,
            style = MyukoTheme.typography.bodyMedium
        )
    }
}
