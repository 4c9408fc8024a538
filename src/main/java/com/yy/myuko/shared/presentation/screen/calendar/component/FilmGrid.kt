/*
 * Shows films in an adaptive grid with an optional start-time header, and draws a timeline under
 * the header's clock icon through each cell when the grid reports isInGrid. The icon writes its
 * horizontal center, in root coordinates, into remembered state, and a composition local passes
 * that state to every cell. Each cell records its own root x and subtracts it to place its line
 * and dot in local coordinates. The click, favorite and reminder callbacks are wrapped per index,
 * so each cell gets lambdas already bound to its film.
 */
package com.yy.myuko.shared.presentation.screen.calendar.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.provider.ProvideTextStyleContentColor
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.clock
import com.yy.myuko.shared.presentation.screen.calendar.FilmUiModel

/**
 * The default of 0f applies outside a provider. Inside FilmGrid it carries the measured center of
 * the clock icon.
 */
private val LocalHeaderIconCenterX = compositionLocalOf { 0f }

/**
 * startTime defaults to the first film's startTime, or to an empty string when films is empty, and
 * a blank value suppresses the header.
 */
@Composable
internal fun FilmGrid(
    films: List<FilmUiModel>,
    startTime: String = films.firstOrNull()?.startTime ?: "",
    onClick: (film: FilmUiModel) -> Unit,
    onFavorite: (film: FilmUiModel, isFavorite: Boolean) -> Unit,
    onReminder: (film: FilmUiModel, hasReminder: Boolean) -> Unit = { _, _ -> },
) {
    // This is the icon center x in root pixels. It stays 0 until the icon is first positioned, or
    // for good when there is no header.
    val (headerIconCenterX, setHeaderIconCenterX) = remember { mutableStateOf(0f) }

    CompositionLocalProvider(
        LocalHeaderIconCenterX provides headerIconCenterX,
    ) {
        // A blank startTime yields a null header, so the grid is built without one.
        val header: (@Composable () -> Unit)? = if (startTime.isNotBlank()) {
            {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The center is the icon's root x plus half its width. For example, an icon at
                    // root x 40 that is 48 px wide gives 64.
                    Icon(
                        imageVector = AppIcons.clock,
                        contentDescription = null,
                        modifier = Modifier
                            .size(16.dp)
                            .onGloballyPositioned { coords ->
                                setHeaderIconCenterX(coords.positionInRoot().x + coords.size.width / 2f)
                            },
                        tint = MyukoTheme.colorScheme.brandColor,
                    )
                    Spacer(modifier = Modifier.width(MyukoTheme.paddings.extraSmall))
                    ProvideTextStyleContentColor(
                        value = MyukoTheme.typography.titleMedium,
                        color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                    ) {
                        Text(text = startTime)
                    }
                }
            }
        } else {
            null
        }

        AutoAdaptiveGrid(
            itemCount = films.size,
            minWidth = 320.dp,
            header = header,
        ) { index, isInGrid, isSingleItem ->
            val headerIconCenterXState = LocalHeaderIconCenterX.current
            // This is the cell's root x after both padding modifiers, updated on each layout pass.
            // The draw lambda reads this state when it draws, not when it is remembered, so a
            // layout change triggers a redraw without new remember keys.
            var posX by remember { mutableStateOf(0f) }

            val color = MyukoTheme.colorScheme.componentStroke
            // This is a dp count stored as a plain float and converted with .dp.toPx() when
            // drawing. For example, if huge were 16 dp, the line would start 32 dp above the cell.
            // A single item gets no overflow.
            val topOverflow = if (!isSingleItem) MyukoTheme.paddings.huge.value * 2 else 0f

            val film = films[index]

            FilmCell(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        top = if (isSingleItem) {
                            // A single item sits closer to the header than cells in a multi-item
                            // layout.
                            MyukoTheme.paddings.extraSmall
                        } else {
                            MyukoTheme.paddings.large
                        },
                        end = MyukoTheme.paddings.huge,
                    )
                    .padding(start = if (isInGrid) MyukoTheme.paddings.huge else 0.dp)
                    .onGloballyPositioned { coordinates ->
                        posX = coordinates.positionInRoot().x
                    }
                    .drawBehind(
                        remember(isInGrid, headerIconCenterXState, color, topOverflow) {
                            {
                                // Timeline line and dot, aligned under the header's clock icon
                                if (isInGrid) {
                                    // This converts the icon center into cell-local x. With the
                                    // center at 64 and the cell at 80, lineX is -16, so the line
                                    // falls left of the content, inside the start padding.
                                    val lineX = headerIconCenterXState - posX
                                    drawLine(
                                        color = color,
                                        start = Offset(lineX, -topOverflow.dp.toPx()),
                                        end = Offset(lineX, size.height),
                                        strokeWidth = 1.dp.toPx()
                                    )
                                    // The dot sits on the line at the vertical middle of the cell.
                                    drawCircle(
                                        color = color,
                                        radius = 2.5.dp.toPx(),
                                        center = Offset(
                                            lineX,
                                            size.height / 2f
                                        ),
                                    )
                                }
                            }
                        }
                    ),
                film = film,
                onClick = remember(onClick, films, index) { { onClick(films[index]) } },
                onFavorite = remember(onFavorite, films, index) {
                    { isFavoriteNew: Boolean ->
                        onFavorite(films[index], isFavoriteNew)
                    }
                },
                onSubscribe = remember(onReminder, films, index) {
                    { hasReminderNew: Boolean ->
                        onReminder(films[index], hasReminderNew)
                    }
                },
            )
        }
    }
}
