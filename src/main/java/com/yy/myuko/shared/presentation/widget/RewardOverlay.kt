package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import kotlinx.coroutines.delay

/**
 * The reward pop-up's state: rewards queue up and show one at a time; a reward's follow-up
 * message is handed on when it closes, or kept while the host is hidden.
 */
class RewardOverlayState {
    private val queue = ArrayDeque<RewardOverlayItem>()
    private val pendingFollowUps = mutableListOf<String>()

    var current by mutableStateOf<RewardOverlayItem?>(null)
        private set

    fun show(item: RewardOverlayItem?) {
        if (item == null) return
        if (current == null) current = item else queue.addLast(item)
    }

    /** Closes the reward on screen and returns its follow-up message; the next queued one shows. */
    fun dismiss(): String? {
        val closed = current
        current = queue.removeFirstOrNull()
        return closed?.followUpMessage
    }

    /** The host went out of sight: the reward on screen closes, its follow-up waits. */
    fun onHostHidden() {
        dismiss()?.let(pendingFollowUps::add)
    }

    fun deferFollowUp(message: String) {
        pendingFollowUps += message
    }

    fun takePendingFollowUps(): List<String> = pendingFollowUps.toList().also { pendingFollowUps.clear() }
}

@Composable
fun rememberRewardOverlayState(): RewardOverlayState = remember { RewardOverlayState() }

/** Shows [overlay]'s current reward over the page; a tap (or a few seconds) closes it. */
@Composable
fun RewardOverlay(
    overlay: RewardOverlayState,
    onFollowUpMessage: (String) -> Unit,
    modifier: Modifier = Modifier,
    autoDismissMillis: Long = 3_000L,
) {
    val item = overlay.current ?: return
    val close = { overlay.dismiss()?.let(onFollowUpMessage); Unit }
    LaunchedEffect(item) {
        delay(autoDismissMillis)
        if (overlay.current === item) close()
    }
    Box(
        modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).clickable(onClick = close),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.background(MyukoTheme.colorScheme.bgColorContainer, MyukoTheme.shapes.large).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SingleText(item.title, color = MyukoTheme.colorScheme.textAndIconColorPrimary, style = MyukoTheme.typography.titleMedium)
            item.amountText?.let {
                SingleText(it, color = MyukoTheme.colorScheme.brandColor, style = MyukoTheme.typography.headlineSmall)
            }
            item.detailLines.forEach {
                SingleText(it, color = MyukoTheme.colorScheme.textAndIconColorSecondary, style = MyukoTheme.typography.bodySmall)
            }
        }
    }
}
