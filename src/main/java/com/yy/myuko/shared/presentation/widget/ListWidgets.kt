/*
 * Holds list building blocks: a formatter that turns a time into a calendar-day heading, and small
 * composables for that heading, a video cover with a badge and a removed-state mask, titled
 * sections, clipped one-line rows, a load-more spinner, an episode page frame and an unread-count
 * badge. The formatter is plain code. Each composable only arranges its slots with theme colours,
 * shapes and paddings and keeps no state of its own.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.CoverAsyncImage
import com.yy.myuko.shared.data.clock.serverCorrectedNowMs
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.toLocalDateTime

/** The day heading a time falls under: 今天, 昨天, else its date (with the year when not this year). */
fun formatDateGroup(epochMillis: Long, timeZone: TimeZone = TimeZone.currentSystemDefault()): String {
    // The item time and "now" are both turned into calendar dates in the same zone, so the
    // comparison counts calendar days, not 24-hour spans.
    val date = Instant.fromEpochMilliseconds(epochMillis).toLocalDateTime(timeZone).date
    // "Now" comes from serverCorrectedNowMs rather than from the system clock passed in directly.
    val today = Instant.fromEpochMilliseconds(serverCorrectedNowMs()).toLocalDateTime(timeZone).date
    // daysUntil counts from the item's date forward to today. A time later than today gives a
    // negative count and falls through to the date format.
    return when (date.daysUntil(today)) {
        0 -> "今天"
        // month.ordinal is zero-based, hence the + 1, so January prints as 1月.
        1 -> "昨天"
        else -> if (date.year == today.year) "${date.month.ordinal + 1}月${date.day}日"
        else "${date.year}年${date.month.ordinal + 1}月${date.day}日"
    }
}

/**
 * The extension gets its own JVM name so it is kept apart from the two-argument function on the
 * JVM. Its one-argument call resolves to that function with the system time zone.
 */
@JvmName("formatDateGroupOf")
fun Long.formatDateGroup(): String = formatDateGroup(this)

/** The heading above one day's group of a list. */
@Composable
fun DateGroupHeader(dateText: String, modifier: Modifier = Modifier) = SingleText(
    dateText,
    modifier.fillMaxWidth().background(MyukoTheme.colorScheme.bgColorPage).padding(vertical = MyukoTheme.paddings.small),
    color = MyukoTheme.colorScheme.textAndIconColorSecondary,
    style = MyukoTheme.typography.bodySmall,
)

/** A video's cover with its update copy as a badge; a finished (removed) video is dimmed. */
@Composable
fun VideoThumbnail(
    coverUrl: String?,
    modifier: Modifier = Modifier.width(100.dp).aspectRatio(1.67f),
    maskText: String? = null,
    isCompleted: Boolean = false,
    fallbackCoverUrl: String? = null,
    coverSlotKey: Any? = null,
) = Box(modifier.clip(MyukoTheme.shapes.mediumSmall).background(MyukoTheme.colorScheme.bgColorSecondaryContainer)) {
    // A blank coverUrl is treated like null, and fallbackCoverUrl is used in its place.
    CoverAsyncImage(
        imageUrl = coverUrl?.takeIf { it.isNotBlank() } ?: fallbackCoverUrl,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
    )
    // The outer padding lifts the badge 4dp off the corner. The padding after the background pads
    // the text inside the dark pill.
    if (maskText != null) {
        SingleText(
            maskText,
            Modifier.align(Alignment.BottomEnd).padding(4.dp).background(Color.Black.copy(alpha = 0.5f), MyukoTheme.shapes.small)
                .padding(horizontal = 4.dp),
            color = Color.White,
            style = MyukoTheme.typography.labelSmall,
        )
    }
    // Drawn last, the dim layer also covers the badge.
    if (isCompleted) {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) {
            SingleText("已下架", color = Color.White, style = MyukoTheme.typography.bodySmall)
        }
    }
}

/** A section: its [title] row above its [content]. */
@Composable
fun TitleScaffold(
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
    content: @Composable ColumnScope.() -> Unit,
) = Column(modifier.padding(contentPadding)) {
    // The title row gets medium vertical padding above the content, which is laid out with no
    // extra spacing.
    Row(Modifier.fillMaxWidth().padding(vertical = MyukoTheme.paddings.medium), verticalAlignment = Alignment.CenterVertically, content = title)
    content()
}

/** A row kept to one line: what does not fit is clipped. */
@Composable
fun SingleLineRow(modifier: Modifier = Modifier, spacing: Dp = 0.dp, content: @Composable RowScope.() -> Unit) =
    Row(modifier.clipToBounds(), horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.CenterVertically, content = content)

/** The spinner at the foot of a list while its next page loads. */
@Composable
fun LoadMoreIndicator(modifier: Modifier = Modifier) = Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
    // The spinner is fixed at 20dp in the brand colour and centred across the full width.
    CircularProgressIndicator(Modifier.size(20.dp), color = MyukoTheme.colorScheme.brandColor, strokeWidth = 2.dp)
}

/** An episode list page: [header], a [columnHeader] row, the [content], and a [bottomBar]. */
@Composable
fun EpisodeDetailScaffold(
    modifier: Modifier = Modifier,
    header: @Composable () -> Unit = {},
    columnHeader: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) = Column(modifier.fillMaxSize().background(MyukoTheme.colorScheme.bgColorPage)) {
    header()
    columnHeader()
    // weight(1f) gives the content all the height left between the header rows and the bottom bar,
    // which keeps the bar at the foot of the page.
    Column(Modifier.weight(1f).fillMaxWidth(), content = content)
    bottomBar()
}

/** [content] with a red badge at its top right showing [count] (99+ beyond 99), when above zero. */
@Composable
fun ContentWithUnreadCountBadge(
    count: Int,
    modifier: Modifier = Modifier,
    badgeOffset: Dp = 8.dp,
    content: @Composable BoxScope.() -> Unit,
) = Box(modifier) {
    content()
    // Zero or a negative count shows no badge. A count of 100 shows "99+".
    if (count > 0) {
        // With the default 8dp offset, the badge moves 8dp right and 4dp up from the top-right
        // corner, so it overhangs the content.
        SingleText(
            if (count > 99) "99+" else count.toString(),
            Modifier.align(Alignment.TopEnd).offset(x = badgeOffset, y = -badgeOffset / 2)
                .background(MyukoTheme.colorScheme.errorColor, CircleShape)
                .padding(horizontal = 4.dp),
            color = Color.White,
            style = MyukoTheme.typography.labelSmall,
        )
    }
}
