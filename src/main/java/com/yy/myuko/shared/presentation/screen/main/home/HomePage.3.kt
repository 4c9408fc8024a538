package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.playhistory.model.ContinueWatchingItem

// Visible content of the continue-watching floating card: close button with
// countdown, optional cover, title, progress bar and confirm button.
@Composable
private fun ContinueWatchingFloatingCardVisibleContent(
    itemState: MutableState<ContinueWatchingItem?>,
    source: String,
    autoDismiss: Boolean,
    hideCover: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (ContinueWatchingItem) -> Unit,
    scope: AnimatedVisibilityScope
) {
    // The item is read from the state on every composition; when it is null, the card renders
    // nothing.
    val item = itemState.value ?: return
    // The countdown runs only when the caller asks for auto-dismiss and the source also allows it;
    // otherwise the close button shows no countdown from this flag.
    val countdownProgress = rememberContinueWatchingCountdownProgress(
        item,
        autoDismiss && continueWatchingAutoDismisses(source),
        onDismiss
    )

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // The card fills narrow screens but stops at 343dp on wider ones, and the outer Box
        // centres it.
        Card(
            modifier = Modifier
                .widthIn(max = 343.dp)
                .fillMaxWidth(),
            shape = MyukoTheme.shapes.mediumSmall,
            colors = CardDefaults.cardColors(
                containerColor = MyukoTheme.colorScheme.bgColorPage,
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = MyukoTheme.paddings.medium
            ),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = MyukoTheme.paddings.large,
                        vertical = MyukoTheme.paddings.medium
                    ),
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ContinueWatchingCloseButton(
                    countdownProgress,
                    onDismiss
                )
                // With a cover, the confirm button sits at the end of the outer row. Without one,
                // it moves beside the progress bar under the title, so the text column takes the
                // full width.
                if (!hideCover) {
                    ContinueWatchingCover(item)
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium)
                    ) {
                        ContinueWatchingTitleLine(
                            continueWatchingCardLabel(source),
                            continueWatchingCardVideoTitle(item.videoTitle)
                        )
                        ContinueWatchingProgressBar(item.playProgress)
                    }
                    // The lambda passes the item read in this composition, not a later value of
                    // the state.
                    ContinueWatchingConfirmButton(
                        source,
                        { onConfirm(item) }
                    )
                } else {
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium)
                    ) {
                        ContinueWatchingTitleLine(
                            continueWatchingCardLabel(source),
                            continueWatchingCardVideoTitle(item.videoTitle)
                        )
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large)
                        ) {
                            // The weighted Box gives the progress bar all the width the confirm
                            // button leaves free in this row.
                            Box(
                                modifier = Modifier.weight(1f),
                                contentAlignment = Alignment.TopStart
                            ) {
                                ContinueWatchingProgressBar(item.playProgress)
                            }
                            ContinueWatchingConfirmButton(
                                source,
                                { onConfirm(item) }
                            )
                        }
                    }
                }
            }
        }
    }
}
