/*
 * Draws a vertical column of engagement buttons (like, an optional comment, collect) for the
 * narrow full-screen episode layout, each one an icon button above a text label. The public bar
 * picks each icon's tint from its toggle state and builds a spoken description from the action
 * name, the state and the label text. The private helper only stacks one icon button over its
 * label.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.PlayCollection
import com.yy.myuko.shared.presentation.res.icon.PlayComment
import com.yy.myuko.shared.presentation.res.icon.PlayLike
import com.yy.myuko.shared.presentation.screen.episode.widget.engagementActionDescription

/**
 * Callers that omit the color get the primary icon tint, which is what the comment action uses.
 */
@Composable
private fun VerticalAction(
    vector: ImageVector,
    text: String,
    contentDescription: String,
    onClick: () -> Unit,
    color: Color = MyukoTheme.colorScheme.textAndIconColorPrimary,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconButton(onClick = onClick) {
            // The icon is drawn at a fixed 32dp inside the IconButton, so the tap target does not
            // grow with the label text.
            Icon(
                imageVector = vector,
                contentDescription = contentDescription,
                modifier = Modifier.size(32.dp),
                tint = color,
            )
        }
        // Clearing this label's semantics leaves the icon's description as the only thing a screen
        // reader announces; that description is built from the same text.
        Text(
            text = text,
            modifier = Modifier.clearAndSetSemantics { },
            color = MyukoTheme.colorScheme.textAndIconColorSecondary,
            style = MyukoTheme.typography.labelMedium,
        )
    }
}

/** 竖版操作栏：点赞 / 评论 / 收藏列。 */
@Composable
fun VerticalActionBar(
    likeText: String,
    liked: Boolean,
    commentText: String,
    collectText: String,
    collected: Boolean,
    onClickLike: () -> Unit,
    onClickComment: () -> Unit,
    onClickCollect: () -> Unit,
    modifier: Modifier = Modifier,
    showComment: Boolean = true,
) {
    // Arrangement.spacedBy adds the gap only between children that are actually present, so hiding
    // the comment action leaves no empty slot.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.massive),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        VerticalAction(
            vector = AppIcons.PlayLike,
            text = likeText,
            contentDescription = engagementActionDescription("点赞", liked, likeText),
            onClick = onClickLike,
            color =
                if (liked) {
                    // A liked post tints the like icon with the theme's error color; otherwise it
                    // uses the primary tint.
                    MyukoTheme.colorScheme.errorColor
                } else {
                    MyukoTheme.colorScheme.textAndIconColorPrimary
                },
        )
        // When showComment is false, the comment action is left out entirely, not disabled.
        if (showComment) {
            // Comments have no on/off state, so false is always passed and the icon keeps the
            // default tint.
            VerticalAction(
                vector = AppIcons.PlayComment,
                text = commentText,
                contentDescription = engagementActionDescription("评论", false, commentText),
                onClick = onClickComment,
            )
        }
        VerticalAction(
            vector = AppIcons.PlayCollection,
            text = collectText,
            contentDescription = engagementActionDescription("收藏", collected, collectText),
            onClick = onClickCollect,
            color =
                if (collected) {
                    // Collected items use the theme's dedicated collect color, not the error color
                    // used for likes.
                    MyukoTheme.colorScheme.collectColor
                } else {
                    MyukoTheme.colorScheme.textAndIconColorPrimary
                },
        )
    }
}
