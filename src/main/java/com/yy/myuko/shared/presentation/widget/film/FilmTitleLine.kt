/*
 * FilmCardTexts stacks an optional title above an optional episode status line in a top-start
 * column, with both text styles taken from the theme typography. Both parts read the current font
 * scale. The title passes it to filmTitleLayout for its line count and overflow, which always
 * returns one line with middle ellipsis. The status line gets a minimum height only when
 * filmEpisodesReservedLines reports more than one line.
 */
package com.yy.myuko.shared.presentation.widget.film

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.bigFontMaxLines
import com.yy.myuko.shared.presentation.widget.rememberTextLinesHeight

/**
 * 单行标题，超长时中间省略。
 */
private val FilmTitleSingleLine = FilmTitleLayout(
    maxLines = 1,
    overflow = TextOverflow.MiddleEllipsis,
    reservedLines = 0,
)

/**
 * 标题、更新集数等文本区由这里统一垂直铺排；文本样式从主题读取。
 */
@Composable
fun FilmCardTexts(
    title: String?,
    episodeStatusText: String?,
    titleColor: Color = Color.Unspecified,
    episodeStatusColor: Color = Color.Unspecified,
) {
    val titleStyle = MyukoTheme.typography.bodyMedium
    val episodeStatusStyle = MyukoTheme.typography.labelLarge
    val fontScale = LocalDensity.current.fontScale
    // 大字号下状态字可能换行，按预留行数撑起最小高度。
    val episodeStatusHeight = if (episodeStatusText != null) {
        // The result is either 0 or greater than 1. For example, if bigFontMaxLines gives 2, the
        // box is held to at least two label-line heights; if it gives 1, this is 0 and no height
        // is reserved.
        val reservedLines = filmEpisodesReservedLines(fontScale)
        if (reservedLines > 0) {
            rememberTextLinesHeight(episodeStatusStyle, reservedLines)
        } else {
            0.dp
        }
    } else {
        0.dp
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null title skips the line entirely, but an empty string still creates a title line.
        title?.let {
            FilmTitleLine(
                text = it,
                style = titleStyle,
                color = titleColor,
            )
        }

        episodeStatusText?.let {
            Box(
                modifier = if (episodeStatusHeight > 0.dp) {
                    Modifier.heightIn(min = episodeStatusHeight)
                } else {
                    Modifier
                },
                contentAlignment = Alignment.TopStart,
            ) {
                EpisodeStatusLine(
                    text = it,
                    style = episodeStatusStyle,
                    color = episodeStatusColor,
                )
            }
        }
    }
}

/**
 * 影片标题行，行数和截断方式由 [filmTitleLayout] 决定。
 */
@Composable
fun FilmTitleLine(text: String, style: TextStyle, color: Color = Color.Unspecified) {
    val fontScale = LocalDensity.current.fontScale
    // The font scale is passed but ignored, so the title is single-line at every scale.
    val titleLayout = filmTitleLayout(fontScale)

    SingleText(
        text = text,
        color = color,
        style = style,
        maxLines = titleLayout.maxLines,
        overflow = titleLayout.overflow,
    )
}

/**
 * 大字号下状态字需要多于一行时返回预留行数，否则返回 0。
 */
fun filmEpisodesReservedLines(fontScale: Float): Int {
    // takeIf turns any result of 1 or less into 0, so callers only need to test for a value above
    // 0.
    return bigFontMaxLines(fontScale).takeIf { it > 1 } ?: 0
}

/**
 * 外部不需要感知片名单行、中间截断等实现细节，只调用这个布局入口即可。
 */
fun filmTitleLayout(
    @Suppress("UNUSED_PARAMETER") fontScale: Float,
): FilmTitleLayout = FilmTitleSingleLine
