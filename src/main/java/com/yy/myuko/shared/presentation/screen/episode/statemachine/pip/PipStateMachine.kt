/*
 * Keeps a PipState in step with a PipController for the episode screen. UI actions ask the
 * controller to enter or leave picture-in-picture, or to change auto-enter. The controller's
 * isInPipMode and closeRequests flows report what actually happened. Danmaku is switched off on
 * entering PiP, and the value saved in danmakuEnabledBeforePip is sent back through onEffect on
 * leaving. The mode flag is only set true from isInPipMode; it is set false either from that flow
 * or when the machine closes PiP itself.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.pip

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.feature.videoplayer.ui.pip.PipController

/**
 * onEffect is called directly from inside the handlers, and initialState is used unchanged as the
 * first state.
 */
class PipStateMachine(
    private val pipController: PipController,
    private val onEffect: (PipEffect) -> Unit,
    private val initialState: PipState
) : FlowReduxStateMachineFactory<PipState, PipAction>() {

    init {
        spec {
            initializeWith { initialState }

            // Matching the PipState type rather than a subtype keeps every handler below active
            // whatever fields change.
            inState<PipState> {
                // Re-applies the stored auto-enter configuration to the controller
                onEnterEffect {
                    pipController.setAutoEnterEnabled(
                        enabled = snapshot.autoEnterEnabled,
                        aspectRatio = snapshot.autoEnterAspectRatio
                    )
                }

                collectWhileInState(pipController.isInPipMode) { isInPip ->
                    when {
                        // Equal values are ignored, so a repeated emission, or one confirming a
                        // close the machine already applied, sends no second danmaku effect.
                        isInPip == snapshot.isInPictureInPictureMode -> {
                            noChange()
                        }

                        // Danmaku is turned off on entry. danmakuEnabledBeforePip is filled only
                        // by EnterPip, so an auto-enter that skipped that action leaves it null
                        // and nothing is restored on exit.
                        isInPip -> {
                            onEffect(PipEffect.SetDanmakuEnabled(false))
                            mutate {
                                copy(isInPictureInPictureMode = true)
                            }
                        }

                        else -> {
                            // A system-driven exit restores the saved danmaku value when there is
                            // one, but unlike the close path it keeps screenModeToRestoreOnExit.
                            snapshot.danmakuEnabledBeforePip?.let { onEffect(PipEffect.SetDanmakuEnabled(it)) }
                            mutate {
                                copy(
                                    isInPictureInPictureMode = false,
                                    danmakuEnabledBeforePip = null
                                )
                            }
                        }
                    }
                }

                // A close request while the state says PiP is not showing is ignored.
                collectWhileInState(pipController.closeRequests) {
                    if (snapshot.isInPictureInPictureMode) {
                        closePipWithoutScreenModeRestore(this)
                    } else {
                        noChange()
                    }
                }

                on<PipAction.EnterPip>(ExecutionPolicy.CancelPrevious) { action ->
                    if (!snapshot.isInPictureInPictureMode) {
                        // Example: EnterPip with currentDanmakuEnabled=true stores true here.
                        // isInPipMode then emits true, giving SetDanmakuEnabled(false). A later
                        // false emission gives SetDanmakuEnabled(true) and clears the stored
                        // value.
                        mutate { copy(danmakuEnabledBeforePip = action.currentDanmakuEnabled) }
                            .also {
                                pipController.enterPip(
                                    sourceRect = action.sourceRect,
                                    aspectRatio = action.aspectRatio
                                )
                            }
                    } else {
                        // Already in PiP, so the request is dropped and the saved danmaku value
                        // stays as it was.
                        noChange()
                    }
                }

                on<PipAction.ExitPip>(ExecutionPolicy.CancelPrevious) {
                    if (snapshot.isInPictureInPictureMode) {
                        closePipWithoutScreenModeRestore(this)
                    } else {
                        noChange()
                    }
                }

                on<PipAction.SetAutoEnterPip>(ExecutionPolicy.CancelPrevious) { action ->
                    pipController.setAutoEnterEnabled(
                        enabled = action.enabled,
                        aspectRatio = action.aspectRatio,
                        sourceRect = action.sourceRect
                    )
                    // The screen mode to restore survives only while auto-enter stays enabled or
                    // PiP is showing. Disabling auto-enter outside PiP clears it; disabling it
                    // during PiP keeps it.
                    mutate {
                        copy(
                            autoEnterPreferred = action.preferred,
                            autoEnterEnabled = action.enabled,
                            autoEnterAspectRatio = action.aspectRatio,
                            screenModeToRestoreOnExit = if (action.enabled || isInPictureInPictureMode) {
                                screenModeToRestoreOnExit
                            } else {
                                null
                            }
                        )
                    }
                }

                on<PipAction.ClearAutoEnterPip>(ExecutionPolicy.CancelPrevious) {
                    // Unlike SetAutoEnterPip with enabled=false, this always drops the screen
                    // mode, even while PiP is showing.
                    pipController.setAutoEnterEnabled(enabled = false, aspectRatio = null)
                    mutate {
                        copy(
                            autoEnterEnabled = false,
                            autoEnterAspectRatio = null,
                            screenModeToRestoreOnExit = null
                        )
                    }
                }
            }
        }
    }

    // Leaves PiP, restores the danmaku setting and drops the screen mode to restore
    private fun closePipWithoutScreenModeRestore(
        state: ChangeableState<PipState>
    ): ChangedState<PipState> {
        return with(state) {
            // Repeating the callers' check means the helper never calls exitPip when the state
            // says PiP is not showing.
            if (!snapshot.isInPictureInPictureMode) return noChange()

            snapshot.danmakuEnabledBeforePip?.let { onEffect(PipEffect.SetDanmakuEnabled(it)) }
            // After this state is applied, a later false from isInPipMode finds the flag already
            // false and hits noChange, so danmaku is restored only once.
            mutate {
                copy(
                    isInPictureInPictureMode = false,
                    danmakuEnabledBeforePip = null,
                    screenModeToRestoreOnExit = null
                )
            }.also { pipController.exitPip() }
        }
    }
}
