/*
 * Watches counters in RenderModeStore and shows player tips: a prompt offering a render-mode
 * switch, and a notice when a switch failed. Each effect keeps the last count it saw and shows its
 * tip only when the count has grown since then, so the first value after composition is only
 * recorded. The prompt helpers share showRenderModePrompt, whose action calls setUserMode with the
 * other mode and whose onShown marks the prompt in the store.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun RenderModePromptTipEffect(tips: PlayerTipController) {
    val promptRequests by com.yy.myuko.feature.videoplayer.player.RenderModeStore.promptRequests.collectAsStateWithLifecycle()
    var seenPromptRequests by remember { mutableStateOf<Long?>(null) }

    LaunchedEffect(promptRequests) {
        if (shouldShowRenderModeSwitchFailedTip(seenPromptRequests, promptRequests)) {
            // promptMode picks which prompt to show, and each prompt offers the opposite mode.
            if (com.yy.myuko.feature.videoplayer.player.RenderModeStore.promptMode == "direct") {
                tips.showRenderModePromptForDirect()
            } else {
                tips.showRenderModePromptForGl()
            }
        }
        // This is set after the check, so the next change is compared with this value; seen 3 then
        // 4 shows the tip once.
        seenPromptRequests = promptRequests
    }
}

@Composable
fun RenderModeSwitchFailedTipEffect(tips: PlayerTipController) {
    val renderModeState by com.yy.myuko.feature.videoplayer.player.RenderModeStore.state.collectAsStateWithLifecycle()
    val failedSwitches = renderModeState?.failedSwitches
    var seenFailedSwitches by remember { mutableStateOf<Long?>(null) }

    LaunchedEffect(failedSwitches) {
        if (shouldShowRenderModeSwitchFailedTip(seenFailedSwitches, failedSwitches)) {
            tips.showRenderModeSwitchFailed(renderModeState?.lowSdk == true)
        }
        // Null counts are not stored, so a sequence of 2, null, 3 still shows the tip for 3.
        failedSwitches?.let { seenFailedSwitches = it }
    }
}

/**
 * This is true only when both counts are known and current is strictly larger: seen 2 with current
 * 3 gives true, and equal, lower or null gives false.
 */
internal fun shouldShowRenderModeSwitchFailedTip(
    seen: Long?,
    current: Long?,
): Boolean = seen != null && current != null && current > seen

fun PlayerTipController.showRenderModePrompt(
    onSwitch: () -> Unit,
    onClose: () -> Unit = {},
    onShown: () -> Unit = {},
    actionLabel: String = "切换到流畅模式",
) {
    show(
        text = "画面不流畅？",
        durationMillis = 8000L,
        actionLabel = actionLabel,
        onAction = onSwitch,
        onDismiss = onClose,
        onShown = onShown,
    )
}

fun PlayerTipController.showRenderModePromptForDirect(
    onClose: () -> Unit = {},
) {
    // Without a host it returns before building the prompt, so nothing is requested or marked.
    if (!hasHost) return
    showRenderModePrompt(
        onSwitch = {
            com.yy.myuko.feature.videoplayer.player.RenderModeStore.setUserMode(
                com.yy.myuko.feature.videoplayer.player.RenderMode.GL,
                "prompt",
            )
        },
        onClose = onClose,
        onShown = { com.yy.myuko.feature.videoplayer.player.RenderModeStore.markPromptShown("direct") },
        actionLabel = "切换到兼容模式",
    )
}

fun PlayerTipController.showRenderModePromptForGl(
    onClose: () -> Unit = {},
) {
    if (!hasHost) return
    showRenderModePrompt(
        onSwitch = {
            com.yy.myuko.feature.videoplayer.player.RenderModeStore.setUserMode(
                com.yy.myuko.feature.videoplayer.player.RenderMode.DIRECT,
                "prompt",
            )
        },
        onClose = onClose,
        onShown = { com.yy.myuko.feature.videoplayer.player.RenderModeStore.markPromptShown() },
    )
}

/**
 * lowSdk chooses between two messages; this tip has no action.
 */
fun PlayerTipController.showRenderModeSwitchFailed(lowSdk: Boolean) {
    show(
        if (lowSdk) {
            "本机暂只支持兼容模式，已继续使用兼容模式"
        } else {
            "切换失败，已保持原模式"
        },
    )
}
