/*
 * Draws the mandatory-update overlay's bottom card and its unlock badge from a prepared
 * MandatoryUpdateVisual. A caller passes the visual, the retained progress fraction and the retry
 * and restart callbacks to MandatoryHud. MandatoryHud turns the visual's tone and icon enums into
 * a color and a vector, then picks a progress-bar style and an action button from its slots.
 * MandatoryUiDebug gives a simulated update state only in debug builds, and
 * retryMandatoryController forwards the overlay's retry to the controller.
 */
package com.yy.myuko.shared.presentation.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.yy.myuko.business.hotplug.mandatory.FailStage
import com.yy.myuko.business.hotplug.mandatory.MandatoryUpdateController
import com.yy.myuko.business.hotplug.mandatory.MandatoryUpdateState
import com.yy.myuko.core.platform.MyukoBuildConfig

/** Height of the mandatory-update HUD card, without the navigation bar inset. */
val HudHeight: Dp = 260.dp

/** Where the host is in finding the mandatory-update controller. */
sealed interface MandatoryControllerLookup {
    /**
     * The lookup has not given an answer yet, so there is neither a controller nor a known absence
     * of one.
     */
    data object Resolving : MandatoryControllerLookup

    /** [controller] is null when none is registered (or Koin is not started). */
    data class Resolved(val controller: MandatoryUpdateController?) : MandatoryControllerLookup
}

/**
 * 调试用的强更界面模拟态：仅 debug 构建，由 `debug.mandatory.ui` 属性给出状态名
 * （downloading / verifying / installing / failed / offline / restart）；未设置返回 null。
 */
object MandatoryUiDebug {
    fun current(): MandatoryUpdateState? {
        // Release builds always get null here, whatever the property holds.
        if (!MyukoBuildConfig.isDebug()) return null
        // Lowercasing makes the name match regardless of case, so "Failed" gives the failed state;
        // a missing property or an unknown name falls to else and gives null.
        return when (MyukoBuildConfig.get("debug.mandatory.ui")?.lowercase()) {
            "downloading" -> MandatoryUpdateState.Downloading(totalBytes = 5_347_737L, progress = 0.5f)
            "verifying" -> MandatoryUpdateState.Verifying
            "installing" -> MandatoryUpdateState.Installing
            "failed" -> MandatoryUpdateState.Failed(FailStage.Download, attempt = 1, autoRetrying = false)
            "offline" -> MandatoryUpdateState.Offline(targetPatchVersion = "debug")
            "restart" -> MandatoryUpdateState.ReadyToRestart
            else -> null
        }
    }
}

/** The overlay's retry: retries the failed step of [controller] now. */
suspend fun retryMandatoryController(controller: MandatoryUpdateController) {
    // Suspends until the controller's retry returns, and anything it throws reaches the caller.
    controller.retry()
}

/**
 * This when is an expression over an enum, so it must cover every tone; adding a tone fails to
 * compile until a color is added here.
 */
private fun MandatoryVisualTone.color(): Color = when (this) {
    MandatoryVisualTone.Progress -> Color(0xFF4C8DFF)
    MandatoryVisualTone.Warning -> Color(0xFFFFA940)
    MandatoryVisualTone.Success -> Color(0xFF3DD68C)
}

private fun MandatoryVisualIcon.vector(): ImageVector = when (this) {
    MandatoryVisualIcon.Download -> Icons.Filled.ArrowDropDown
    MandatoryVisualIcon.Verify -> Icons.Filled.Check
    MandatoryVisualIcon.Install -> Icons.Filled.Settings
    MandatoryVisualIcon.Reconnect -> Icons.Filled.Refresh
    MandatoryVisualIcon.NoNetwork -> Icons.Filled.Info
    // Download and install failures share one warning glyph, so only the title and description
    // tell them apart.
    MandatoryVisualIcon.DownloadFailed, MandatoryVisualIcon.InstallFailed -> Icons.Filled.Warning
    MandatoryVisualIcon.Success -> Icons.Filled.CheckCircle
}

/**
 * 强更底部卡片：标签、图标与标题、说明、进度条（[fraction] 为保留的最近确定进度）、
 * 附注与操作按钮（重试 / 重启）。
 */
@Composable
fun MandatoryHud(
    visual: MandatoryUpdateVisual,
    fraction: Float,
    onRetry: () -> Unit,
    onRestart: () -> Unit,
    modifier: Modifier = Modifier,
    bottomInset: Dp = 0.dp,
) {
    // The one tone color is reused for the tag text, the tag background at 15% alpha, the icon,
    // the progress bar and the button.
    val tone = visual.tone.color()
    // The card grows by bottomInset and pads its bottom by the same amount, so the content sits
    // above the inset while the background extends under it; with a 24.dp inset it is 284.dp tall
    // with 44.dp bottom padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(HudHeight + bottomInset)
            .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
            .background(Color(0xFF181B22))
            .padding(start = 24.dp, end = 24.dp, top = 20.dp, bottom = 20.dp + bottomInset),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = visual.tag,
            color = tone,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .background(tone.copy(alpha = 0.15f))
                .padding(horizontal = 6.dp, vertical = 2.dp),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon repeats what the title says, so it has no content description.
            Icon(visual.icon.vector(), contentDescription = null, tint = tone, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(8.dp))
            Text(visual.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(visual.description, color = Color(0xB3FFFFFF), fontSize = 14.sp)
        // Determinate and Stalled both draw the caller's fraction and not the slot's own value, so
        // a stalled bar holds the last determinate progress; Full is pinned at 1, and the other
        // three draw an indeterminate bar.
        when (visual.progress) {
            is MandatoryProgressSlot.Determinate, MandatoryProgressSlot.Stalled ->
                LinearProgressIndicator(progress = { fraction }, color = tone, modifier = Modifier.fillMaxWidth())
            MandatoryProgressSlot.Full ->
                LinearProgressIndicator(progress = { 1f }, color = tone, modifier = Modifier.fillMaxWidth())
            MandatoryProgressSlot.Wave, MandatoryProgressSlot.Scanning, MandatoryProgressSlot.Searching ->
                LinearProgressIndicator(color = tone, modifier = Modifier.fillMaxWidth())
        }
        // When subText is null, no text is placed and no gap is left for it.
        visual.subText?.let { Text(it, color = Color(0x80FFFFFF), fontSize = 12.sp) }
        // The weighted spacer takes the card's leftover fixed height, which pushes the action
        // button to the bottom.
        Spacer(Modifier.weight(1f))
        // Only Retry can be disabled, through action.enabled; Restart is always tappable, and a
        // null action shows no button.
        when (val action = visual.action) {
            is MandatoryActionSlot.Retry -> Button(
                onClick = onRetry,
                enabled = action.enabled,
                colors = ButtonDefaults.buttonColors(containerColor = tone),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(action.label) }
            is MandatoryActionSlot.Restart -> Button(
                onClick = onRestart,
                colors = ButtonDefaults.buttonColors(containerColor = tone),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(action.label) }
            null -> Unit
        }
    }
}

/** 更新完成时顶部的解锁徽标。 */
@Composable
fun MandatoryUnlockBadge(
    title: String,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(Color(0x333DD68C)),
            contentAlignment = Alignment.Center,
        ) {
            // The check's green matches the Success tone, and the circle behind it uses the same
            // green at lower alpha.
            Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = Color(0xFF3DD68C), modifier = Modifier.size(40.dp))
        }
        Spacer(Modifier.height(12.dp))
        Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}
