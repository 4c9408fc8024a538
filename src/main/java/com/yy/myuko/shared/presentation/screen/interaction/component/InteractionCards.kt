/*
 * Supplies stateless pieces of an interaction message card: a rounded row holding an avatar, a
 * content column and an optional trailing slot; single and paired round avatars; a cover
 * thumbnail; the sender's name; a quoted comment; a source link; and a pill action button. Taps
 * reach callers only through the lambdas passed in, and the availability flags disable clicks
 * rather than hide anything. Some functions take two parameters for one value, where one defaults
 * to the other or one falls back to the other.
 */
package com.yy.myuko.shared.presentation.screen.interaction.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.AsyncImage
import com.yy.myuko.core.ui.foundation.widgets.CoverAsyncImage
import com.yy.myuko.shared.presentation.widget.SingleText

/** A message row: avatar at the start, the [content] column, and a cover thumbnail at the end. */
@Composable
fun MessageCard(
    avatar: @Composable () -> Unit,
    thumbnail: (@Composable () -> Unit)? = null,
    preview: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clip comes before background so the container colour follows the rounded shape; padding
    // comes last and sits inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MyukoTheme.shapes.medium)
            .background(MyukoTheme.colorScheme.bgColorContainer)
            .padding(MyukoTheme.paddings.large),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
    ) {
        avatar()
        // Weight 1 gives the column whatever width the avatar and the trailing slot leave. After
        // the column, thumbnail wins over preview when both are given, and with neither the row
        // ends at the column.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
            content = content,
        )
        (thumbnail ?: preview)?.invoke()
    }
}

/** A round avatar with the user's frame drawn over it when there is one. */
@Composable
fun InteractionAvatar(avatarUrl: String?, frameUrl: String? = null) {
    // The 40dp box leaves 2dp around the 36dp avatar, and Crop fills the circle without
    // stretching.
    Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
        AsyncImage(
            model = avatarUrl,
            contentDescription = null,
            modifier = Modifier.size(36.dp).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
        // A null, empty or blank frame URL draws no frame.
        if (!frameUrl.isNullOrBlank()) {
            // Drawn after the avatar and filling the whole box, so the frame covers the avatar and
            // its margin.
            AsyncImage(model = frameUrl, contentDescription = null, modifier = Modifier.fillMaxSize())
        }
    }
}

/** Two overlapping avatars, the second drawn on top. */
@Composable
fun InteractionAvatarGroup(firstAvatarUrl: String?, secondAvatarUrl: String?) {
    // The second 28dp avatar is offset 12dp on each axis, so it ends flush at 40dp and overlaps
    // the first by 16dp.
    Box(Modifier.size(40.dp)) {
        AsyncImage(
            model = firstAvatarUrl,
            contentDescription = null,
            modifier = Modifier.size(28.dp).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
        // Offset comes before clip, so the circle moves with the image.
        AsyncImage(
            model = secondAvatarUrl,
            contentDescription = null,
            modifier = Modifier.size(28.dp).offset(12.dp, 12.dp).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    }
}

/** The video's cover; taps open the video only while it is available. */
@Composable
fun VideoCoverThumbnail(coverUrl: String?, available: Boolean, onClick: () -> Unit) {
    // With available set to false the click is disabled, but the cover is still drawn.
    Box(
        modifier = Modifier
            .size(width = 64.dp, height = 86.dp)
            .clip(MyukoTheme.shapes.small)
            .clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                enabled = available,
                onClick = onClick,
            ),
    ) {
        CoverAsyncImage(imageUrl = coverUrl, contentDescription = null, modifier = Modifier.fillMaxSize())
    }
}

/** The sender's name, with a VIP mark for members. */
@Composable
fun ActorNameRow(name: String? = null, isVip: Boolean, displayName: String? = null) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // displayName wins over name; with both null the text is empty.
        SingleText(
            text = displayName ?: name.orEmpty(),
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (isVip) {
            SingleText(text = "VIP", color = MyukoTheme.colorScheme.brandColor)
        }
    }
}

/** The user's own comment being answered; a deleted one says so. */
@Composable
fun OriginalCommentQuote(text: String, deleted: Boolean = false, isDeleted: Boolean = deleted) {
    // deleted only supplies the default for isDeleted, so an explicit isDeleted wins. When it is
    // set, a fixed notice replaces the text, and long quotes stop at two lines with an ellipsis.
    SingleText(
        text = if (isDeleted) "该评论已删除" else text,
        modifier = Modifier
            .fillMaxWidth()
            .clip(MyukoTheme.shapes.small)
            .background(MyukoTheme.colorScheme.bgColorSecondaryContainer)
            .padding(MyukoTheme.paddings.small),
        color = MyukoTheme.colorScheme.textAndIconColorAverage,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Where the comment was made: the video title and episode, a link while the video is available. */
@Composable
fun VideoSourceLink(
    videoTitle: String? = null,
    episodeLabel: String,
    available: Boolean = true,
    onClick: () -> Unit,
    title: String? = null,
    isAvailable: Boolean = available,
) {
    // The title is videoTitle, else title. Blank parts are dropped before joining, so no title
    // with episode "E3" gives "E3", not " E3".
    val label = listOf(videoTitle ?: title.orEmpty(), episodeLabel).filter { it.isNotBlank() }.joinToString(" ")
    // When unavailable, a fixed notice replaces the source and the click is off. isAvailable
    // defaults to available, so either parameter drives both.
    SingleText(
        text = if (isAvailable) "来自：$label" else "视频已下架",
        modifier = Modifier.clickable(
            interactionSource = null,
            indication = LocalFocusRingOnlyIndication.current,
            enabled = isAvailable,
            onClick = onClick,
        ),
        color = MyukoTheme.colorScheme.textAndIconColorAverage,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** A small rounded action (reply, like); [selected] tints it with the brand colour. */
@Composable
fun ActionPillButton(icon: ImageVector, label: String, onClick: () -> Unit, selected: Boolean = false) {
    // One tint serves both the icon and the label, so they change colour together.
    val tint = if (selected) MyukoTheme.colorScheme.brandColor else MyukoTheme.colorScheme.textAndIconColorAverage
    // The circle clip before background and clickable makes a full pill, and padding after
    // clickable keeps the padded area tappable.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(MyukoTheme.colorScheme.bgColorSecondaryContainer)
            .clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                onClick = onClick,
            )
            .padding(horizontal = MyukoTheme.paddings.medium, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = tint)
        SingleText(text = label, color = tint)
    }
}
