/*
 * Drives a slider-captcha flow as a FlowRedux state machine with CaptchaUiState as state and
 * untyped actions. Entering Loading or ShowingReloading fetches a new captcha and moves to
 * ShowingIdle, or to Idle with a message on failure. A SubmitPosition in ShowingChallenge moves to
 * Verifying, whose result leads to ShowingSucceed, Expired or ShowingFail. ShowingSucceed and
 * ShowingFail each pause 800 ms, then move to Succeed with the token or to ShowingReloading, and
 * Close from any state returns to Idle. Handlers live in companion extension functions that take
 * the machine to reach its use cases, callback and sizes.
 */
package com.yy.myuko.shared.domain.challenge

import arrow.core.Either
import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.InStateBuilder
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.challenge.usecase.GenerateCaptchaUseCase
import com.yy.myuko.shared.domain.challenge.usecase.VerifyCaptchaUseCase
import kotlinx.coroutines.delay

/**
 * The constructor supplies the start state, both use cases, a callback for user-facing error text,
 * and the width and height passed to every captcha generation call.
 */
class CaptchaStateMachine(
    private val initializeState: CaptchaUiState,
    private val generateCaptchaUseCase: GenerateCaptchaUseCase,
    private val verifyCaptchaUseCase: VerifyCaptchaUseCase,
    private val onMessage: (String) -> Unit,
    private val captchaWidth: Int = 596,
    private val captchaHeight: Int = 298,
) :
    FlowReduxStateMachineFactory<
        CaptchaUiState,
        Any,
    >() {
    init {
        // The spec is declared in init so it exists before the factory builds a machine; each
        // inState block applies only while the current state has that type.
        spec {
            // 初始状态由调用方传入
            initializeWith { getInitialState(this@CaptchaStateMachine) }

            // 任意状态下 Close 都会回到 Idle
            inState<CaptchaUiState> {
                // Because this block matches the base type, Close is handled in every state, Idle
                // included, alongside the state-specific handlers below.
                on<CaptchaAction.Close> { _ ->
                    override { CaptchaUiState.Idle }
                }
            }
            inState<CaptchaUiState.Loading> { configureLoading(this@CaptchaStateMachine) }
            inState<CaptchaUiState.ShowingChallenge> { configureShowingChallenge() }
            inState<CaptchaUiState.Verifying> { configureVerifying(this@CaptchaStateMachine) }
            inState<CaptchaUiState.ShowingFail> { configureShowingFail() }
            inState<CaptchaUiState.ShowingReloading> { configureShowingReloading(this@CaptchaStateMachine) }
            inState<CaptchaUiState.ShowingSucceed> { configureShowingSucceed() }
            inState<CaptchaUiState.Idle> { configureIdle() }
        }
    }

    private companion object {
        /**
         * Returns the constructor's state unchanged, so a caller may start in Loading or in any
         * other state.
         */
        fun getInitialState(machine: CaptchaStateMachine): CaptchaUiState = machine.initializeState

        fun InStateBuilder<CaptchaUiState.Idle, CaptchaUiState, Any>.configureIdle() {
            // Idle 状态没有额外的处理
        }

        /**
         * On entering Loading, requests a captcha and keeps the current challengeId while taking
         * captchaId, both images and sliderY from the result.
         */
        fun InStateBuilder<CaptchaUiState.Loading, CaptchaUiState, Any>.configureLoading(machine: CaptchaStateMachine) {
            onEnter {
                val currentState = snapshot
                when (
                    val result =
                        machine.generateCaptchaUseCase(machine.captchaWidth, machine.captchaHeight)
                ) {
                    is Either.Right ->
                        override {
                            CaptchaUiState.ShowingIdle(
                                currentState.challengeId,
                                result.value.captchaId,
                                result.value.backgroundImage,
                                result.value.sliderImage,
                                result.value.sliderY,
                            )
                        }
                    is Either.Left -> {
                        // A failed request is not retried: the user gets the message and the flow
                        // resets to Idle.
                        machine.onMessage("获取滑动验证码失败，请重试")
                        override { CaptchaUiState.Idle }
                    }
                }
            }
        }

        fun InStateBuilder<CaptchaUiState.ShowingChallenge, CaptchaUiState, Any>.configureShowingChallenge() {
            // With CancelPrevious, a newer SubmitPosition cancels one still being handled; the
            // submitted x becomes the position checked in Verifying, and ids and images are copied
            // over.
            on<CaptchaAction.SubmitPosition>(ExecutionPolicy.CancelPrevious) { action ->
                val challengeState = snapshot
                override {
                    CaptchaUiState.Verifying(
                        challengeState.challengeId,
                        challengeState.captchaId,
                        action.x,
                        challengeState.backgroundImage,
                        challengeState.sliderImage,
                        challengeState.sliderY,
                    )
                }
            }
        }

        fun InStateBuilder<CaptchaUiState.Verifying, CaptchaUiState, Any>.configureVerifying(machine: CaptchaStateMachine) {
            onEnter {
                // This snapshot supplies the ids and x for the call and all data for the next
                // state, so the result states hold the same images the user answered.
                val verifyingState = snapshot
                when (
                    val result =
                        machine.verifyCaptchaUseCase(verifyingState.challengeId, verifyingState.captchaId, verifyingState.x)
                ) {
                    is Either.Right -> {
                        override {
                            // result.value is stored as the challengeToken that ShowingSucceed
                            // later passes to Succeed.
                            CaptchaUiState.ShowingSucceed(
                                verifyingState.challengeId,
                                verifyingState.captchaId,
                                verifyingState.backgroundImage,
                                verifyingState.sliderImage,
                                verifyingState.sliderY,
                                verifyingState.x,
                                result.value,
                            )
                        }
                    }
                    is Either.Left -> {
                        val error = result.value
                        // Only an HTTP error with code 420 leads to Expired, which carries no
                        // data; every other error keeps the images and x in ShowingFail.
                        if (error is DomainError.Network.Http &&
                            error.code == 420
                        ) {
                            override { CaptchaUiState.Expired }
                        } else {
                            override {
                                CaptchaUiState.ShowingFail(
                                    verifyingState.challengeId,
                                    verifyingState.captchaId,
                                    verifyingState.backgroundImage,
                                    verifyingState.sliderImage,
                                    verifyingState.sliderY,
                                    verifyingState.x,
                                )
                            }
                        }
                    }
                }
            }
        }

        fun InStateBuilder<CaptchaUiState.ShowingSucceed, CaptchaUiState, Any>.configureShowingSucceed() {
            onEnter {
                // The token is read before the delay, so ShowingSucceed stays current for 800 ms
                // before Succeed replaces it.
                val succeedState = snapshot

                // 等待800毫秒后切换到 Succeed
                delay(800)
                override {
                    CaptchaUiState.Succeed(succeedState.challengeToken)
                }
            }
        }

        fun InStateBuilder<CaptchaUiState.ShowingFail, CaptchaUiState, Any>.configureShowingFail() {
            onEnter {
                delay(800)
                // Here the snapshot is read after the 800 ms pause, and x is dropped, so
                // ShowingReloading holds the old images without the slider position.
                val failState = snapshot
                override {
                    CaptchaUiState.ShowingReloading(
                        failState.challengeId,
                        failState.captchaId,
                        failState.backgroundImage,
                        failState.sliderImage,
                        failState.sliderY,
                    )
                }
            }
        }

        fun InStateBuilder<CaptchaUiState.ShowingReloading, CaptchaUiState, Any>.configureShowingReloading(
            machine: CaptchaStateMachine,
        ) {
            onEnter {
                // Same request and outcomes as Loading: the challengeId survives while the captcha
                // itself is replaced, and failure also drops to Idle.
                val currentState = snapshot
                when (
                    val result =
                        machine.generateCaptchaUseCase(machine.captchaWidth, machine.captchaHeight)
                ) {
                    is Either.Right ->
                        override {
                            CaptchaUiState.ShowingIdle(
                                currentState.challengeId,
                                result.value.captchaId,
                                result.value.backgroundImage,
                                result.value.sliderImage,
                                result.value.sliderY,
                            )
                        }
                    is Either.Left -> {
                        machine.onMessage("获取滑动验证码失败，请重试")
                        override { CaptchaUiState.Idle }
                    }
                }
            }
        }
    }
}
