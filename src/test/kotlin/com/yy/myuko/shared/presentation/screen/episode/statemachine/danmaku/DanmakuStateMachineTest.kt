/*
 * Drives DanmakuStateMachine through dispatched actions and reads the outcome from its state flow
 * and from the effects it hands to onEffect. run builds the machine with an injectable loader, no
 * persisted settings and a 10 ms retry backoff. It launches the machine on a Default-dispatcher
 * scope, runs the body under a five second timeout and cancels the scope afterwards. Because the
 * machine runs on other threads, bodies wait on state with first and on effects with awaitEffects
 * instead of reading them at once.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.FlowReduxStateMachine
import com.yy.myuko.feature.danmaku.api.DanmakuLocation
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfigMutation
import com.yy.myuko.shared.domain.danmaku.usecase.UpdateDanmakuBlockedWordsUseCase
import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class DanmakuStateMachineTest {
    private fun item(id: String) = DanmakuUiModel(id, "弹幕$id", 1_000L, "#FFFFFF", 25, DanmakuLocation.NORMAL)

    private fun run(
        load: suspend (String, AccountSessionSnapshot) -> Result<List<DanmakuUiModel>> = { _, _ -> Result.success(emptyList()) },
        block: suspend (FlowReduxStateMachine<StateFlow<DanmakuState>, DanmakuAction>, MutableList<DanmakuEffect>) -> Unit,
    ) = runBlocking {
        // Thread-safe list because onEffect is called from the machine's threads while the test
        // body reads and clears it.
        val effects = CopyOnWriteArrayList<DanmakuEffect>()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val machine = DanmakuStateMachine(
                onEffect = { effects += it },
                loadDanmakuList = load,
                persistedSettings = emptyFlow(),
                updateBlockedWordsUseCase = UpdateDanmakuBlockedWordsUseCase(),
                initialState = DanmakuState(isEnabled = true),
                loadRetryBackoffMs = listOf(10L),
            ).launchIn(scope)
            // A wait whose condition never comes true fails here after five seconds instead of
            // hanging.
            withTimeout(5_000) { block(machine, effects) }
        } finally {
            // Cancelling in finally stops the machine even when an assertion throws.
            scope.cancel()
        }
    }

    private suspend fun awaitEffects(effects: List<DanmakuEffect>, count: Int) {
        // Polls every 10 ms with no bound of its own; the timeout in run is what ends a wait that
        // never completes.
        while (effects.size < count) delay(10)
    }

    @Test
    fun `a new episode loads its list and a failed load is retried after the backoff`() {
        val calls = AtomicInteger()
        run(load = { tag, _ ->
            assertEquals("1:第1集", tag)
            if (calls.getAndIncrement() == 0) Result.failure(IllegalStateException("down")) else Result.success(listOf(item("a"), item("b")))
        }) { m, _ ->
            m.dispatch(DanmakuAction.LoadDanmaku("1:第1集", null))
            val loaded = m.state.first { it.danmakuList.size == 2 }
            assertEquals(DanmakuLoadingState.Idle, loaded.loadingState)
            // One failed load followed by a success leaves the retry counter at 1 and the loader
            // called twice.
            assertEquals(1, loaded.loadRetryAttempt)
            assertEquals(2, calls.get())
        }
    }

    @Test
    fun `switching off clears the host and persists, an added blocked word is confirmed and persisted`() = run { m, effects ->
        m.dispatch(DanmakuAction.Toggle)
        // initialState starts enabled, so one Toggle switches danmaku off.
        m.state.first { !it.isEnabled }
        awaitEffects(effects, 2)
        assertEquals(
            listOf(DanmakuEffect.ClearDanmakuHost, DanmakuEffect.PersistMutation(DanmakuConfigMutation.SetEnabled(false))),
            effects.toList(),
        )
        // Cleared so the next check sees only the effects of adding the word.
        effects.clear()
        // Surrounding spaces are trimmed to give 剧透, and the confirmation that follows carries 1L.
        m.dispatch(DanmakuAction.AddBlockedWord("  剧透 "))
        val added = m.state.first { it.blockedWords.isNotEmpty() }
        assertEquals(listOf("剧透"), added.blockedWords)
        assertEquals(DanmakuBlockedWordAddConfirmation(1L, "剧透"), added.blockedWordAddConfirmation)
        awaitEffects(effects, 2)
        assertEquals(
            listOf(
                DanmakuEffect.ShowBlockedWordAdded("剧透"),
                DanmakuEffect.PersistMutation(DanmakuConfigMutation.SetBlockedWords(listOf("剧透"))),
            ),
            effects.toList(),
        )
    }

    @Test
    fun `a finished send clears the draft only while it still holds the sent text`() = run { m, _ ->
        m.dispatch(DanmakuAction.UpdateInputDraft("你好"))
        m.dispatch(DanmakuAction.InputSendStarted)
        m.state.first { it.inputDraft.text == "你好" && it.inputDraft.isSending }
        m.dispatch(DanmakuAction.InputSendFinished("你好", sent = true))
        // The finished text matches the draft, so the draft empties and resetVersion becomes 1.
        assertEquals(DanmakuInputDraft(text = "", resetVersion = 1L), m.state.first { !it.inputDraft.isSending }.inputDraft)

        m.dispatch(DanmakuAction.UpdateInputDraft("再来"))
        m.dispatch(DanmakuAction.InputSendStarted)
        m.dispatch(DanmakuAction.UpdateInputDraft("再来一条"))
        m.state.first { it.inputDraft.text == "再来一条" && it.inputDraft.isSending }
        // The draft was edited while sending, so finishing with the older text keeps the edit and
        // resetVersion stays 1.
        m.dispatch(DanmakuAction.InputSendFinished("再来", sent = true))
        assertEquals(DanmakuInputDraft(text = "再来一条", resetVersion = 1L), m.state.first { !it.inputDraft.isSending }.inputDraft)
    }
}
