/*
 * Renders the review UI: a row of star icons that can show or set a rating, the body of the review
 * editor sheet, and an empty-state picture. RatingStars fills stars up to the selected score and
 * becomes interactive only when given onRate. The editor content never changes state itself: it
 * reads ReviewState and sends every user intent as a ReviewAction through onAction. The typed text
 * lives in a caller-supplied TextFieldState, so the counter reads it directly, while the state
 * flags isSubmitting, isEditorExpanded, isContentOverLimit and canSubmit drive enabling and
 * sizing. The caller's focusRequester is attached to the text field so the caller can move focus
 * into it.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.Res
import com.yy.myuko.shared.review_empty
import com.yy.myuko.shared.domain.review.model.ReviewRating
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.closeSmall
import com.yy.myuko.shared.presentation.res.icon.Expand
import com.yy.myuko.shared.presentation.res.icon.Star
import com.yy.myuko.shared.presentation.res.icon.StarOutline
import com.yy.myuko.shared.presentation.widget.InlineHelperText
import com.yy.myuko.shared.presentation.widget.SmallButton
import org.jetbrains.compose.resources.painterResource

/**
 * Shared size for the close and expand icons in the editor; the stars themselves are sized by
 * starWidth and starHeight.
 */
private val RatingIconSize = 16.dp

/**
 * Draws starCount stars, where a star is filled when its catalog score is at most the selected
 * score; for example, a rating with score 3 and five stars gives three filled and two outlined.
 * With onRate left null the row is display-only.
 */
@Composable
fun RatingStars(
    rating: ReviewRating?,
    starCount: Int = 5,
    modifier: Modifier = Modifier,
    starWidth: Dp = 20.dp,
    starHeight: Dp = 20.dp,
    color: Color? = null,
    onRate: ((ReviewRating) -> Unit)? = null,
) {
    // A null rating falls back to ReviewRating.UNRATED, so the score comparison below always has a
    // value to test.
    val selectedRating = rating ?: ReviewRating.UNRATED
    val spacing = MyukoTheme.paddings.extraSmall
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.CenterVertically,
        content = {
            repeat(starCount) { index ->
                val value = ReviewRatingCatalog.ratingFromScore(index + 1)
                // Each star's value comes from ReviewRatingCatalog.ratingFromScore(index + 1), so
                // the star positions map to scores 1 through starCount.
                Icon(
                    imageVector = if (value.score <= selectedRating.score) {
                        AppIcons.Star
                    } else {
                        AppIcons.StarOutline
                    },
                    contentDescription = null,
                    modifier = Modifier
                        .width(starWidth)
                        .height(starHeight)
                        .then(
                            if (onRate == null) {
                                // Without onRate no focus or selection behaviour is added, so the
                                // stars can neither take focus nor be clicked.
                                Modifier
                            } else {
                                // selected compares against the raw rating, not selectedRating, so
                                // only the star equal to the chosen rating reports as selected. A
                                // click only reports that star's value; the caller decides whether
                                // to apply it.
                                Modifier
                                    .focusable()
                                    .selectable(
                                        selected = value == rating,
                                        interactionSource = null,
                                        indication = LocalFocusRingOnlyIndication.current,
                                        onClick = { onRate.invoke(value) },
                                    )
                            },
                        ),
                    tint = color ?: MyukoTheme.colorScheme.warningColor,
                )
            }
        },
    )
}

/**
 * Stateless editor body: it only reads state and textFieldState and emits ReviewAction values, so
 * every change happens in whatever handles onAction.
 */
@Composable
private fun ColumnScope.ReviewEditorSheetContent(
    state: ReviewState,
    textFieldState: TextFieldState,
    focusRequester: FocusRequester,
    onAction: (ReviewAction) -> Unit,
) {
    // imePadding and navigationBarsPadding keep the text field and the send row above the
    // on-screen keyboard and the navigation bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .imePadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(MyukoTheme.paddings.huge),
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Taps on a star become ReviewAction.SelectRating carrying that star's rating; the
            // stars then redraw from state.draftRating.
            RatingStars(
                rating = state.draftRating,
                onRate = { onAction(ReviewAction.SelectRating(it)) },
            )
            // Shows the score and label once a draft rating exists, otherwise a prompt to tap a
            // star; the text colour follows the same null check.
            Text(
                modifier = Modifier.weight(1f),
                text = state.draftRating?.let { "${it.score}分·${it.label}" } ?: "轻触星星打分",
                color = if (state.draftRating == null) {
                    MyukoTheme.colorScheme.textAndIconColorAverage
                } else {
                    MyukoTheme.colorScheme.warningColor
                },
                style = MyukoTheme.typography.bodySmall,
            )
            // The close icon only dispatches ReviewAction.DismissEditor; closing the sheet is left
            // to the action handler.
            Icon(
                modifier = Modifier
                    .size(RatingIconSize)
                    .clickable(
                        interactionSource = null,
                        indication = LocalFocusRingOnlyIndication.current,
                        enabled = true,
                        onClick = { onAction(ReviewAction.DismissEditor) },
                    ),
                imageVector = AppIcons.closeSmall,
                contentDescription = "关闭",
                tint = MyukoTheme.colorScheme.textAndIconColorPrimary,
            )
        }
        HorizontalDivider(color = MyukoTheme.colorScheme.componentStroke)
        // Editing is disabled while state.isSubmitting is true, so the text cannot change after
        // Submit has been sent. The line limits grow from 5 to 7 lines collapsed to 10 to 14 lines
        // expanded.
        BasicTextField(
            modifier = Modifier
                .padding(
                    start = MyukoTheme.paddings.huge,
                    top = MyukoTheme.paddings.medium,
                    end = MyukoTheme.paddings.huge,
                )
                .fillMaxWidth()
                .clip(MyukoTheme.shapes.smallMedium)
                .background(color = MyukoTheme.colorScheme.bgColorSecondaryContainer)
                .focusRequester(focusRequester)
                .padding(MyukoTheme.paddings.huge),
            state = textFieldState,
            enabled = !state.isSubmitting,
            textStyle = MyukoTheme.typography.bodyMedium.copy(
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            ),
            lineLimits = TextFieldLineLimits.MultiLine(
                minHeightInLines = if (state.isEditorExpanded) 10 else 5,
                maxHeightInLines = if (state.isEditorExpanded) 14 else 7,
            ),
            cursorBrush = SolidColor(MyukoTheme.colorScheme.brandColor),
            decorator = TextFieldDecorator { innerTextField -> innerTextField() },
        )
        // The over-limit helper appears only when the state reports it, independently of the local
        // character counter below.
        if (state.isContentOverLimit) {
            InlineHelperText(
                text = reviewContentOverLimitMessage(),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = MyukoTheme.paddings.huge),
                true,
            )
        }
        // Bottom bar: expand toggle on the left, then a spacer, the character counter and the send
        // button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.large),
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The whole icon-plus-label row is one click target that dispatches
            // ToggleEditorExpanded; the label and the icon description both switch on
            // isEditorExpanded.
            Row(
                modifier = Modifier
                    .clickable(
                        interactionSource = null,
                        indication = LocalFocusRingOnlyIndication.current,
                        enabled = true,
                        onClick = { onAction(ReviewAction.ToggleEditorExpanded) },
                    ),
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    modifier = Modifier.size(RatingIconSize),
                    imageVector = AppIcons.Expand,
                    contentDescription = if (state.isEditorExpanded) "收起" else "展开",
                    tint = MyukoTheme.colorScheme.textAndIconColorAverage,
                )
                Text(
                    text = if (state.isEditorExpanded) "收起" else "展开",
                    color = MyukoTheme.colorScheme.textAndIconColorAverage,
                    style = MyukoTheme.typography.bodySmall,
                )
            }
            // The weighted spacer takes all free width, which pushes the counter and the button to
            // the end of the row.
            Spacer(Modifier.weight(1f))
            // Counts characters straight from textFieldState, so it updates on every keystroke. At
            // 200 or more it switches to the error colour; for example, 200 characters shows
            // 200/200 already in red.
            Text(
                text = "${textFieldState.text.length}/200",
                color = if (textFieldState.text.length >= 200) {
                    MyukoTheme.colorScheme.errorColor
                } else {
                    MyukoTheme.colorScheme.textAndIconColorAverage
                },
                style = MyukoTheme.typography.labelLarge,
            )
            // Enablement comes only from state.canSubmit; while submitting, the label changes to
            // show that sending is in progress.
            SmallButton(
                text = if (state.isSubmitting) "发送中" else "发送",
                enabled = state.canSubmit,
                shape = MyukoTheme.shapes.full,
                onClick = { onAction(ReviewAction.Submit) },
            )
        }
    }
}

/**
 * The fixed 120dp width with a 120:86 aspect ratio gives an image about 86dp tall.
 */
@Composable
private fun ReviewEmptyIllustration() {
    Image(
        modifier = Modifier
            .width(120.dp)
            .aspectRatio(120f / 86f),
        painter = painterResource(Res.drawable.review_empty),
        contentDescription = null,
    )
}
