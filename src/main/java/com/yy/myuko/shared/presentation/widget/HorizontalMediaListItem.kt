/*
 * Provides the pieces of a horizontal media list: a full-width clickable row with leading, content
 * and trailing slots, a loading skeleton, and a rounded thumbnail with an optional badge and
 * overlay. The skeleton and the thumbnail's default modifier share roughly the same thumbnail
 * size, so placeholder rows line up with loaded ones. The thumbnail passes its badge state to
 * CoverAsyncImage through composition locals, on top of any values that callers higher up
 * provided.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoColorScheme
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.theme.black
import com.yy.myuko.core.ui.foundation.theme.white
import com.yy.myuko.core.ui.foundation.widgets.CoverAsyncImage
import com.yy.myuko.core.ui.foundation.widgets.LocalNoImagePlaceholderBottomInset
import com.yy.myuko.core.ui.foundation.widgets.LocalNoImagePlaceholderLabelEnabled

/**
 * Used only as the placeholder's bottom inset in HorizontalMediaThumbnail; the badge's own height
 * comes from its text and padding, not from this value.
 */
private val THUMBNAIL_BADGE_BAND: Dp = 24.dp

/**
 * The thumbnail's default of 100 dp wide at aspect 1.67 gives about 59.9 dp tall, close to the 100
 * by 60 dp used by the skeleton.
 */
private val HORIZONTAL_MEDIA_THUMB_WIDTH: Dp = 100.dp
private val HORIZONTAL_MEDIA_THUMB_HEIGHT: Dp = 60.dp

/** 水平条式媒体行的外壳：铺满宽、可点击，各槽位等间距。 */
@Composable
fun HorizontalMediaListItem(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    verticalPadding: Dp = 0.dp,
    spacing: Dp = MyukoTheme.paddings.large,
    useDefaultClick: Boolean = true,
    enabled: Boolean = true,
    leading: @Composable RowScope.() -> Unit = {},
    content: @Composable RowScope.() -> Unit,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // When enabled is false, neither branch reacts to clicks; the branches differ only in which
    // indication they draw.
    val clickModifier = if (useDefaultClick) {
        Modifier.clickable(enabled = enabled, onClick = onClick)
    } else {
        // 不使用默认点击效果时：整行仍可点击、可聚焦，但只画焦环指示。
        Modifier.clickable(
            interactionSource = null,
            indication = LocalFocusRingOnlyIndication.current,
            enabled = enabled,
            onClick = onClick,
        )
    }
    // The caller's modifier is applied outermost, and the padding comes after clickable, so the
    // vertical padding lies inside the touch target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(clickModifier)
            .padding(vertical = verticalPadding),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // spacedBy puts the gap only between children that are actually emitted, so an empty
        // default slot adds no gap, while a slot that emits several children gets a gap between
        // each.
        leading()
        content()
        trailing()
    }
}

@Composable
fun HorizontalMediaListSkeleton(
    modifier: Modifier = Modifier,
) {
    // rowHeight equals the thumbnail height, so each skeleton row is exactly as tall as its
    // thumbnail block.
    ListSkeletonRows(
        rowHeight = HORIZONTAL_MEDIA_THUMB_HEIGHT,
        modifier = modifier.fillMaxSize(),
        horizontalPadding = MyukoTheme.paddings.huge,
        thumbnailSize = DpSize(HORIZONTAL_MEDIA_THUMB_WIDTH, HORIZONTAL_MEDIA_THUMB_HEIGHT),
        thumbnailCornerRadius = 8.dp,
        rowSpacing = MyukoTheme.paddings.large,
        thumbnailTextSpacing = MyukoTheme.paddings.large,
    )
}

/**
 * 横式媒体缩略图：背景 + CoverAsyncImage + 可选底部角标 + overlay。
 * 角标画在缩略图图片之上。
 *
 * coverModel 是 ImageVector 时走占位图标。
 */
@Composable
fun HorizontalMediaThumbnail(
    coverModel: Any,
    modifier: Modifier = Modifier
        .width(100.dp)
        .aspectRatio(1.67f),
    coverName: String? = null,
    badgeText: String? = null,
    overlay: @Composable BoxScope.() -> Unit = {},
) {
    // Clipping to this shape first keeps the background, image, badge and overlay inside the
    // rounded corners.
    val shape = MyukoTheme.shapes.mediumSmall
    Box(
        modifier = modifier
            .clip(shape)
            .background(MyukoTheme.colorScheme.bgColorSecondaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // This branch loads no image; the Box centers the icon, and any badge or overlay is still
        // drawn over it.
        if (coverModel is ImageVector) {
            Icon(
                imageVector = coverModel,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MyukoTheme.colorScheme.textAndIconColorDisabled,
            )
        } else {
            // 有角标时占位区底部让出角标条带的高度。
            val bottomInset = if (badgeText != null) THUMBNAIL_BADGE_BAND else LocalNoImagePlaceholderBottomInset.current
            // For example, badgeText "3" gives a 24 dp inset and no label, while a null badgeText
            // passes both inherited values through unchanged.
            CompositionLocalProvider(
                // 有角标时不画占位文字；无角标时沿用 LocalNoImagePlaceholderLabelEnabled。
                LocalNoImagePlaceholderLabelEnabled provides (LocalNoImagePlaceholderLabelEnabled.current && badgeText == null),
                LocalNoImagePlaceholderBottomInset provides bottomInset,
            ) {
                CoverAsyncImage(
                    imageUrl = coverModel as? String,
                    contentDescription = coverName,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // Drawn after the image so it sits on top; the outer small padding keeps it off the
        // corner, and the extraSmall padding sits inside the dark background.
        if (badgeText != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(MyukoTheme.paddings.small)
                    .background(
                        MyukoColorScheme.black.copy(alpha = 0.6f),
                        MyukoTheme.shapes.small,
                    )
                    .padding(
                        horizontal = MyukoTheme.paddings.extraSmall,
                        vertical = MyukoTheme.paddings.extraSmall,
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                SingleText(
                    text = badgeText,
                    color = MyukoColorScheme.white,
                    style = MyukoTheme.typography.labelSmall,
                )
            }
        }
        // Emitted last, so it draws above the image and the badge; it is centered unless it aligns
        // itself within the BoxScope.
        overlay()
    }
}
