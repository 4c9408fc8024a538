/*
 * Drives CaptchaStateMachine through a fake ChallengeRepository, and checks
 * ChallengeExceptionHandler against an overlay that answers immediately. withMachine launches the
 * machine from Loading for challenge ch-1, which loads a captcha and reaches ShowingIdle. A
 * submitted position goes to verify, and the repository's answer picks the next state: a token
 * gives Succeed, Http 420 gives Expired, and Http 400 shows a failure followed by a fresh captcha.
 * The handler test shows which overlay results lead to Retry, Abort or Skip.
 */
package com.yy.myuko.shared.domain.challenge

import androidx.compose.runtime.Composable
import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.freeletics.flowredux2.FlowReduxStateMachine
import com.yy.myuko.api.interceptor.HandleResult
import com.yy.myuko.api.response.ApiException
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.core.ui.foundation.overlay.QueueOverlay
import com.yy.myuko.shared.domain.auth.model.CaptchaData
import com.yy.myuko.shared.domain.challenge.usecase.GenerateCaptchaUseCase
import com.yy.myuko.shared.domain.challenge.usecase.VerifyCaptchaUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CaptchaChallengeTest {
    /**
     * verify is the fixed answer to every check; verified records each call's challenge id,
     * captcha id and x, so tests can see what the machine sent.
     */
    private class FakeChallengeRepository(
        private val verify: Either<DomainError, String>,
    ) : ChallengeRepository {
        val verified = mutableListOf<Triple<String, String, Int>>()

        /**
         * The captcha id embeds the requested width, so "cap-596" below shows the machine asked
         * for width 596.
         */
        override suspend fun generateCaptcha(width: Int, height: Int): Either<DomainError, CaptchaData> =
            CaptchaData("cap-$width", "bg.png", "slider.png", 40).right()

        override suspend fun verifyCaptcha(challengeId: String, captchaId: String, x: Int): Either<DomainError, String> {
            verified += Triple(challengeId, captchaId, x)
            return verify
        }
    }

    /**
     * Each call gets its own scope, cancelled in finally so the machine stops even when the block
     * fails; withTimeout turns a state that never arrives into a failure after 5 s.
     */
    private fun withMachine(
        repository: ChallengeRepository,
        block: suspend (FlowReduxStateMachine<StateFlow<CaptchaUiState>, Any>) -> Unit,
    ) = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val machine = CaptchaStateMachine(
                CaptchaUiState.Loading("ch-1"),
                GenerateCaptchaUseCase(repository),
                VerifyCaptchaUseCase(repository),
                onMessage = {},
            ).launchIn(scope)
            withTimeout(5_000) { block(machine) }
        } finally {
            scope.cancel()
        }
    }

    /**
     * Suspends until the state flow emits a matching state; a StateFlow's current value is checked
     * first, so a state that already holds returns at once.
     */
    private suspend fun FlowReduxStateMachine<StateFlow<CaptchaUiState>, Any>.await(
        predicate: (CaptchaUiState) -> Boolean,
    ): CaptchaUiState = state.first(predicate)

    @Test
    fun slidingToTheRightPlaceEndsWithTheServersToken() {
        val repository = FakeChallengeRepository("token-9".right())
        withMachine(repository) { m ->
            val shown = m.await { it is CaptchaUiState.ShowingIdle } as CaptchaUiState.ShowingIdle
            assertEquals("cap-596", shown.captchaId)
            // Submits x = 123; the challenge id ch-1 comes from the initial Loading state, as the
            // recorded triple confirms.
            m.dispatch(CaptchaAction.SubmitPosition(shown.captchaId, 123))
            val done = m.await { it is CaptchaUiState.Succeed }
            assertEquals(CaptchaUiState.Succeed("token-9"), done)
            assertEquals(listOf(Triple("ch-1", "cap-596", 123)), repository.verified)
        }
    }

    @Test
    fun anExpiredChallengeAndAFailedCheckTakeDifferentPaths() {
        // Two separate machines, so each answer starts from its own fresh load.
        withMachine(FakeChallengeRepository(DomainError.Network.Http(420).left())) { m ->
            val shown = m.await { it is CaptchaUiState.ShowingIdle } as CaptchaUiState.ShowingIdle
            m.dispatch(CaptchaAction.SubmitPosition(shown.captchaId, 1))
            // assertSame works because Expired is a single object.
            assertSame(CaptchaUiState.Expired, m.await { it == CaptchaUiState.Expired })
        }
        withMachine(FakeChallengeRepository(DomainError.Network.Http(400).left())) { m ->
            val shown = m.await { it is CaptchaUiState.ShowingIdle } as CaptchaUiState.ShowingIdle
            m.dispatch(CaptchaAction.SubmitPosition(shown.captchaId, 1))
            // A wrong position shows the failure, then a fresh captcha.
            m.await { it is CaptchaUiState.ShowingFail }
            // Reaching ShowingIdle again after ShowingFail shows that a new captcha was loaded.
            m.await { it is CaptchaUiState.ShowingIdle }
        }
    }

    /**
     * request logs the event and returns answer immediately, so the Composable Overlay is never
     * shown.
     */
    private class AnsweringOverlay(private val answer: ChallengeResult) : QueueOverlay<ChallengeEvent, ChallengeResult>() {
        val events = mutableListOf<ChallengeEvent>()
        override val timeoutResult: ChallengeResult = ChallengeResult.Cancelled

        @Composable
        override fun Overlay(event: ChallengeEvent, onComplete: (ChallengeResult) -> Unit) = Unit

        override suspend fun request(request: ChallengeEvent): ChallengeResult {
            events += request
            return answer
        }
    }

    @Test
    fun aChallengedRequestIsRetriedOnlyWhenTheUserDidNotGiveUp() = runBlocking {
        // ChallengeRequired carries the id and type that become the overlay event.
        val challenged = ApiException.ChallengeRequired("verify", challengeId = "ch-2", challengeType = "slider")
        val passed = AnsweringOverlay(ChallengeResult.Success("t"))
        assertTrue(ChallengeExceptionHandler(passed).handle(challenged) is HandleResult.Retry)
        assertEquals(listOf(ChallengeEvent("ch-2", "slider")), passed.events)
        // Expired also leads to a retry; only Cancelled aborts.
        assertTrue(ChallengeExceptionHandler(AnsweringOverlay(ChallengeResult.Expired)).handle(challenged) is HandleResult.Retry)
        assertSame(HandleResult.Abort, ChallengeExceptionHandler(AnsweringOverlay(ChallengeResult.Cancelled)).handle(challenged))
        // An exception that is not a challenge is skipped without asking the overlay, which the
        // event count of 1 confirms.
        assertSame(HandleResult.Skip, ChallengeExceptionHandler(passed).handle(ApiException.NotFound("gone")))
        assertEquals(1, passed.events.size)
    }
}

