/*
 * Connects a picture-in-picture child state machine to the episode screen's Active state. On
 * entering Active, startPipStateMachineForActive builds the child machine. It seeds the child from
 * the parent's pip, with support taken from the controller, and turns some parent actions into
 * PipActions. Every child state then flows back through mergePipChildState via mutate. The merge
 * detects entering and leaving by comparing against the parent's stored pip, so that field must
 * still hold the previous child state when a new one arrives.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.pip

import androidx.compose.ui.geometry.Rect
import com.freeletics.flowredux2.BaseBuilder
import com.yy.myuko.feature.videoplayer.ui.pip.PipController
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState

/**
 * 把子状态机的 [PipState] 合并回父状态 `EpisodeState.Active`。
 *
 * - 刚进入 PiP：关闭弹幕，并记录进入前的弹幕开关与需要在退出时恢复的屏幕模式。
 * - 刚退出 PiP：恢复进入前的屏幕模式与弹幕开关，清空待恢复的屏幕模式。
 * - 其余情况：PiP 中缺失的记录沿用父状态里已有的值，再更新自动进入 PiP 的屏幕模式快照。
 */
internal fun mergePipChildState(
    active: EpisodeState.Active,
    childState: PipState,
): EpisodeState.Active {
    // Both flags are transitions measured against the parent's stored pip: at most one is true,
    // and neither is true while the PiP flag is unchanged.
    val enteredPip = childState.isInPictureInPictureMode &&
        !active.pip.isInPictureInPictureMode
    val exitedPip = !childState.isInPictureInPictureMode &&
        active.pip.isInPictureInPictureMode

    return when {
        // Existing child values win, so a restore record is only filled in on first entry; e.g.
        // danmaku on and a null child record store true, then danmaku is switched off.
        enteredPip -> active.copy(
            pip = childState.copy(
                danmakuEnabledBeforePip = childState.danmakuEnabledBeforePip ?: active.danmaku.isEnabled,
                screenModeToRestoreOnExit = childState.screenModeToRestoreOnExit
                    ?: active.pip.screenModeToRestoreOnExit ?: active.screenMode,
            ),
            danmaku = active.danmaku.copy(
                isEnabled = false,
            ),
        )

        // Screen mode falls back from child, to parent's pip, to current mode; danmaku uses only
        // the parent's recorded value, otherwise keeping the current (off) flag.
        exitedPip -> active.copy(
            screenMode = childState.screenModeToRestoreOnExit
                ?: active.pip.screenModeToRestoreOnExit ?: active.screenMode,
            pip = childState.copy(screenModeToRestoreOnExit = null),
            danmaku = active.danmaku.copy(
                isEnabled = active.pip.danmakuEnabledBeforePip ?: active.danmaku.isEnabled,
            ),
        )

        // While still in PiP, parent records fill nulls the child drops, so an update cannot lose
        // them before exit.
        childState.isInPictureInPictureMode -> active.copy(
            pip = prepareAutoEnterScreenModeSnapshot(
                childState.copy(
                    danmakuEnabledBeforePip = childState.danmakuEnabledBeforePip
                        ?: active.pip.danmakuEnabledBeforePip,
                    screenModeToRestoreOnExit = childState.screenModeToRestoreOnExit
                        ?: active.pip.screenModeToRestoreOnExit,
                ),
                active.screenMode,
            ),
        )

        else -> active.copy(
            pip = prepareAutoEnterScreenModeSnapshot(childState, active.screenMode),
        )
    }
}

/**
 * 进入 `EpisodeState.Active` 时启动 `PipStateMachine` 子状态机：
 *
 * - 子状态机的初始状态取父状态中的 `pip`，并把 `isSupported` 同步为 `pipController.isPipSupported`。
 * - 把父 Action（`EnterPip` / `SetAutoEnterPip` / `ChangeScreenActive`）映射为 [PipAction]；
 *   无关 Action 返回 null，不下发给子状态机。
 * - 子状态变化时通过 `mutate` 用 [mergePipChildState] 合并回父状态。
 */
internal fun <Action> BaseBuilder<EpisodeState.Active, EpisodeState, Action>.startPipStateMachineForActive(
    createPipController: () -> PipController,
    onPipEffect: (PipEffect) -> Unit,
) {
    onEnterStartStateMachine(
        { state ->
            val pipController = createPipController()
            val active = state.snapshot
            PipStateMachine(
                pipController,
                onPipEffect,
                active.pip.copy(isPipSupported = pipController.isPipSupported),
            )
        },
        { action ->
            when (action) {
                is EpisodeAction.EnterPip -> PipAction.EnterPip(
                    currentDanmakuEnabled = action.danmakuEnabled,
                    sourceRect = action.sourceRect,
                    aspectRatio = action.aspectRatio,
                )
                is EpisodeAction.SetAutoEnterPip -> action.toPipAction()
                is EpisodeAction.ChangeScreenActive -> if (action.active) null else PipAction.ClearAutoEnterPip
                else -> null
            }
        },
    ) { childState: PipState ->
        mutate { mergePipChildState(this, childState) }
    }
}

/**
 * preferred keeps the request even when the screen mode forbids auto-enter; then enabled is false,
 * aspectRatio null and sourceRect Rect.Zero, e.g. enabled=true in such a mode gives
 * preferred=true, enabled=false.
 */
fun EpisodeAction.SetAutoEnterPip.toPipAction(): PipAction.SetAutoEnterPip {
    val allowsAutoEnterPip = enabled && screenMode.allowsAutoEnterPip
    return PipAction.SetAutoEnterPip(
        preferred = enabled,
        enabled = allowsAutoEnterPip,
        aspectRatio = aspectRatio.takeIf { allowsAutoEnterPip },
        sourceRect = if (allowsAutoEnterPip) sourceRect else Rect.Zero,
    )
}
