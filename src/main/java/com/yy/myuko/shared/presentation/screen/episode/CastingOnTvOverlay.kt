package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.cast.CastSessionSnapshot
import com.yy.myuko.shared.domain.cast.CastSessionState

/**
 * Covers the player while a TV plays this page's video ([occupancy]); draws nothing without one.
 * In the narrow normal layout it covers the 16:9 player under the status bar, in every other mode
 * the whole page. [onExitDetail] leaves the page.
 */
@Composable
fun CastingOnTvOverlay(
    occupancy: CastOccupancy?,
    mode: ScreenMode,
    onExitDetail: () -> Unit,
) {
    if (occupancy == null) return
    val area = if (mode == ScreenMode.NarrowNormal) {
        Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars).aspectRatio(16f / 9f)
    } else {
        Modifier.fillMaxSize()
    }
    Box(
        area
            .background(Color.Black)
            // The local player underneath is not to be touched while the TV plays.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
            .testTag("episode_casting_on_tv_overlay"),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("正在「${occupancy.deviceName}」上播放", color = Color.White, style = MyukoTheme.typography.titleMedium)
            castOccupancyEpisodeLabel(occupancy)?.let {
                Text(it, color = Color.White.copy(alpha = 0.7f), style = MyukoTheme.typography.bodyMedium)
            }
            Text(
                text = "退出",
                modifier = Modifier.clickable(onClick = onExitDetail).padding(8.dp),
                color = Color.White,
                style = MyukoTheme.typography.bodyLarge,
            )
        }
    }
}

/** The episode the TV plays: its name, else its number; null while the TV has not reported one. */
internal fun castOccupancyEpisodeLabel(occupancy: CastOccupancy): String? =
    occupancy.episodeName?.takeIf { it.isNotBlank() }
        ?: occupancy.episodeNum?.let { "第${it}集" }

/** The session state the recovery overlay shows: a lost or reconnecting connection; null otherwise. */
fun castRecoveryOverlayStateOf(snapshot: CastSessionSnapshot): CastSessionState? =
    when (val state = snapshot.state) {
        is CastSessionState.RecoveryAvailable, is CastSessionState.Reconnecting -> state
        else -> null
    }

/** What the user picked on the cast recovery overlay. */
enum class CastRecoveryOverlayEvent { Reconnect, Disconnect, ReselectDevice, Leave }
