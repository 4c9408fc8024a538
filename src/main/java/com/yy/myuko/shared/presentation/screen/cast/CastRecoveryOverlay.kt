/*
 * Draws a dimmed full-screen layer with a centred card while a cast session is being restored or
 * can be restored, and draws nothing in any other state. The session state decides both whether
 * anything appears and what the card's title says. Each button and link only forwards to its
 * callback. The overlay keeps no state of its own apart from the remembered interaction source.
 */
package com.yy.myuko.shared.presentation.screen.cast

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.cast.CastSessionState
import com.yy.myuko.shared.presentation.widget.UniversalButton

/**
 * Over the episode page while the cast connection is lost ([CastSessionState.RecoveryAvailable])
 * or being restored ([CastSessionState.Reconnecting]); draws nothing for any other [state].
 * Reconnect ([onRecoverCast]), pick another TV ([onSelectRemote]), open the cast page
 * ([onOpenCast]) or give the session up and stay on the phone ([onIgnoreForSession]).
 */
@Composable
fun CastRecoveryOverlay(
    state: CastSessionState?,
    onSelectRemote: () -> Unit,
    onRecoverCast: () -> Unit,
    onOpenCast: () -> Unit,
    onIgnoreForSession: () -> Unit,
) {
    // The when builds the title and also gates drawing: the else branch returns before the Box is
    // emitted, so null, Connected or Disconnected leave the page untouched. For Reconnecting with
    // attempt 2, the title ends in "（第 2 次）".
    val title = when (state) {
        is CastSessionState.Reconnecting -> "正在重新连接${state.deviceName}…（第 ${state.attempt} 次）"
        is CastSessionState.RecoveryAvailable -> "与${state.deviceName}的连接已断开"
        else -> return
    }
    // Half-transparent black over the whole page; the test tag lets UI tests find this layer.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            // Taps outside the card stay on the overlay.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
            .testTag("episode_cast_recovery_overlay"),
        contentAlignment = Alignment.Center,
    ) {
        // The outer padding keeps the card 32 dp from the screen edges, the rounded background is
        // drawn inside that, and the inner 24 dp pads the content.
        Column(
            Modifier
                .padding(32.dp)
                .background(MyukoTheme.colorScheme.bgColorPage, RoundedCornerShape(12.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, color = MyukoTheme.colorScheme.textAndIconColorPrimary, style = MyukoTheme.typography.titleMedium)
            // The spinner shows only while Reconnecting; the same onRecoverCast is wired in both
            // states.
            UniversalButton(
                onClick = onRecoverCast,
                text = "重新连接",
                isLoading = state is CastSessionState.Reconnecting,
                modifier = Modifier.fillMaxWidth(),
            )
            UniversalButton(onClick = onSelectRemote, text = "重新选择设备", modifier = Modifier.fillMaxWidth())
            // clickable comes before padding, so the 8 dp padding is part of the touch area of
            // these text links.
            Text(
                text = "回到投屏遥控",
                modifier = Modifier.clickable(onClick = onOpenCast).padding(8.dp),
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                style = MyukoTheme.typography.bodyLarge,
            )
            Text(
                text = "退出投屏，用手机播放",
                modifier = Modifier.clickable(onClick = onIgnoreForSession).padding(8.dp),
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                style = MyukoTheme.typography.bodyLarge,
            )
        }
    }
}
