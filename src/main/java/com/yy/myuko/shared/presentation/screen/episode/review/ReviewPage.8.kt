/*
 * Lays out a column with the review summary on top and a reward corner below it. The corner wraps
 * either a watch-gate card or the user's own review content, and the title is chosen to match
 * whichever one is shown. Both paths send taps back through onRate.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.review.model.ReviewRating

// Review overview: the summary, the reward corner and the review or watch-gate content under them.
@Composable
private fun ReviewOverview(
    state: ReviewState,
    onRate: (ReviewRating?) -> Unit
) {
    val summary = state.summary
    val ownReview = state.ownReview
    // The watch gate only shows while the review is locked.
    val watchGate = state.watchGate?.takeIf { state.isReviewLocked }
    val rewardHint = state.visibleRewardHint?.text

    Column(
        modifier = Modifier.padding(
            start = MyukoTheme.paddings.huge,
            top = MyukoTheme.paddings.huge,
            end = MyukoTheme.paddings.huge,
            bottom = MyukoTheme.paddings.medium
        ),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.huge),
        horizontalAlignment = Alignment.Start
    ) {
        // The summary is marked offline only when it is not yet known and a load error message
        // exists; a known summary is never marked offline, even after an error.
        ReviewSummaryContent(
            summary = summary,
            isOfflineSummary = !state.isSummaryKnown && state.loadErrorMessage != null
        )

        // The title comes from the watch gate when there is one, and otherwise from the user's own
        // review.
        ReviewRewardCorner(
            rewardText = rewardHint,
            modeTitle = watchGate?.let(::watchGateTitle) ?: myReviewTitle(ownReview),
            content = { modifiedContent, reservedWidth ->
                if (watchGate != null) {
                    // Tapping the gate calls onRate with null, so no rating is passed.
                    ReviewWatchGateCard(
                        gate = watchGate,
                        content = modifiedContent,
                        onClick = {
                            onRate(null)
                        }
                    )
                } else {
                    MyReviewContent(
                        review = ownReview,
                        content = modifiedContent,
                        reservedTrailingWidth = if (reservedWidth > 0.dp) {
                            // Any width the corner reserves gets an extra extraSmall gap added. A
                            // zero reservation stays zero, so no gap appears when nothing is
                            // reserved.
                            reservedWidth + MyukoTheme.paddings.extraSmall
                        } else {
                            0.dp
                        },
                        onRate = onRate
                    )
                }
            }
        )
    }
}
