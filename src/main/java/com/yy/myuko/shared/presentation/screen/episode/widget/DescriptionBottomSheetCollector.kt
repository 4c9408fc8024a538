/*
 * Watches the description sheet's anchor top together with its current and target SheetValue, and
 * re-records the open anchor position when the expanded sheet has shifted. It reads two
 * caller-owned flags to skip updates during a dismissal or tag navigation. It writes the new
 * position into the shared openAnchorTop state and logs each update.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import com.yy.myuko.shared.presentation.navigation.episodePerfLogger
import kotlin.math.abs
import kotlinx.coroutines.flow.FlowCollector

@OptIn(ExperimentalMaterial3Api::class)
internal class DescriptionBottomSheetCollector(
    private val dismissRequested: MutableState<Boolean>,
    private val tagNavigationInProgress: MutableState<Boolean>,
    private val openAnchorTop: MutableState<Dp>,
) : FlowCollector<Triple<Dp, SheetValue, SheetValue>> {
    override suspend fun emit(
        value: Triple<Dp, SheetValue, SheetValue>,
    ) {
        val (nowAnchorTop, currentValue, targetValue) = value
        // Updates happen only when the sheet has settled in Expanded and no dismissal or tag
        // navigation is pending.
        if (
            currentValue != SheetValue.Expanded ||
            targetValue != SheetValue.Expanded ||
            dismissRequested.value ||
            tagNavigationInProgress.value
        ) {
            return
        }
        // Anchor moves of less than 1dp are ignored.
        if (abs((nowAnchorTop - openAnchorTop.value).value) < 1f) {
            return
        }
        // For example, with 300dp stored, 300.6dp is ignored, while 302dp is logged and stored.
        episodePerfLogger.i {
            "event=intro_sheet retake " +
                "anchorTop=${openAnchorTop.value} nowAnchorTop=$nowAnchorTop"
        }
        openAnchorTop.value = nowAnchorTop
    }
}
