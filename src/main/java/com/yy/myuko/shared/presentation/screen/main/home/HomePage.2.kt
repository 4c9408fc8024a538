package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.CoverAsyncImage
import com.yy.myuko.shared.domain.playhistory.model.ContinueWatchingItem
import com.yy.myuko.shared.presentation.widget.rememberBigFontMaxLines
import com.yy.myuko.shared.Res
import com.yy.myuko.shared.ic_close
import com.yy.myuko.shared.play_record_continue_play
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

@Composable
private fun ContinueWatchingCover(
    item: ContinueWatchingItem,
) {
    // The cover is 35dp wide, and the 35:46 ratio makes it 46dp tall; the secondary background
    // shows whenever no image is drawn.
    Box(
        modifier = Modifier
            .width(35.dp)
            .aspectRatio(35f / 46f)
            .clip(MyukoTheme.shapes.small)
            .background(MyukoTheme.colorScheme.bgColorSecondaryContainer),
    ) {
        // Remote images are not loaded in the IDE preview
        if (item.coverUrl.isNotBlank() && !LocalInspectionMode.current) {
            CoverAsyncImage(
                imageUrl = item.coverUrl,
                contentDescription = item.videoTitle,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

@Composable
private fun ContinueWatchingFloatingCard(
    modifier: Modifier = Modifier,
    item: ContinueWatchingItem?,
    subtitle: String? = null,
    visible: Boolean,
    onItemClick: (ContinueWatchingItem) -> Unit,
    onClose: () -> Unit,
) {
    // This flag switches the title from 1 to 3 lines and the label's top padding from 10dp to
    // 18dp.
    val shouldWrapFloatingCardMaxLines = rememberBigFontMaxLines() > 1
    // Keeps the last non-null item so the exit animation still has content to show
    var retainedItem by remember {
        // This starts as the first item, which may be null, so the card stays hidden until a
        // non-null item arrives.
        mutableStateOf(item)
    }
    // Null items are ignored, so once an item has been retained it is never cleared; only a newer
    // non-null item replaces it.
    LaunchedEffect(item) {
        if (item != null) {
            retainedItem = item
        }
    }

    // Once an item has been retained, only `visible = false` hides the card; a later null item
    // keeps showing the last one.
    AnimatedVisibility(
        visible = visible && retainedItem != null,
        modifier = modifier,
        enter = fadeIn() +
            slideInVertically(
                initialOffsetY = { fullHeight -> fullHeight / 2 }
            ),
        exit = fadeOut() +
            slideOutVertically(
                targetOffsetY = { fullHeight -> fullHeight / 2 }
            )
    ) {
        // The delegated state is read into a val because a delegated var cannot be smart cast, and
        // the click lambda needs a non-null item.
        val floatingItem = retainedItem ?: return@AnimatedVisibility
        Card(
            shape = MyukoTheme.shapes.medium,
            colors = CardDefaults.cardColors(
                containerColor = MyukoTheme.colorScheme.bgColorSecondaryContainer,
            ).copy(
                contentColor = MyukoTheme.colorScheme.fontColorPrimary,
            ),
        ) {
            // The intrinsic minimum height gives the inner Column a bounded height, so
            // `fillMaxHeight` matches the taller of the cover and the text.
            Row(
                modifier = Modifier
                    .height(IntrinsicSize.Min)
                    .padding(horizontal = 16.dp)
                    .padding(top = 0.dp, bottom = 12.dp)
                    .clickable { onItemClick(floatingItem) },
            ) {
                ContinueWatchingCover(
                    item = floatingItem,
                )
                Column(
                    modifier = Modifier
                        .fillMaxHeight()
                        .weight(1f),
                ) {
                    Row {
                        Column(
                            modifier = Modifier.weight(1f),
                        ) {
                            Text(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(
                                        top = 8.dp,
                                    ),
                                style = TextStyle(
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Normal,
                                    lineHeight = 17.sp,
                                    color = MyukoTheme.colorScheme.fontColorPrimary,
                                ),
                                maxLines = if (shouldWrapFloatingCardMaxLines) 3 else 1,
                                overflow = TextOverflow.Ellipsis,
                                text = floatingItem.videoTitle,
                            )
                            // The second line appears only when the subtitle is non-null and not
                            // blank.
                            if (!subtitle.isNullOrBlank()) {
                                Text(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 4.dp),
                                    style = TextStyle(
                                        fontSize = 10.sp,
                                        lineHeight = 14.sp,
                                        fontWeight = FontWeight.Normal,
                                        color = MyukoTheme.colorScheme.fontColorSecondary,
                                    ),
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                    text = subtitle,
                                )
                            }
                        }

                        Column(
                            modifier = Modifier
                                .wrapContentWidth(),
                            horizontalAlignment = Alignment.End,
                        ) {
                            // This box has its own click handler, which takes the tap so a close
                            // tap does not also open the item.
                            Box(
                                modifier = Modifier
                                    .padding(top = 8.dp)
                                    .size(16.dp)
                                    .sizeIn(maxWidth = 16.dp, maxHeight = 16.dp)
                                    .aspectRatio(1f)
                                    .clip(
                                        CircleShape,
                                    )
                                    .background(MyukoTheme.colorScheme.bgColorSecondaryLabel)
                                    .clickable(onClick = onClose),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    painter = painterResource(Res.drawable.ic_close),
                                    contentDescription = null,
                                    tint = MyukoTheme.colorScheme.fontColorSecondary,
                                    modifier = Modifier.size(8.dp),
                                )
                            }
                            // The extra top padding with large fonts pushes the label down to line
                            // up with the taller wrapped title.
                            Text(
                                modifier = Modifier.padding(top = if (shouldWrapFloatingCardMaxLines) 18.dp else 10.dp),
                                style = TextStyle(
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium,
                                    color = MyukoTheme.colorScheme.fontColorPrimary,
                                ),
                                maxLines = 1,
                                textAlign = TextAlign.Center,
                                text = stringResource(Res.string.play_record_continue_play),
                            )
                        }
                    }
                }
            }
        }
    }
}
