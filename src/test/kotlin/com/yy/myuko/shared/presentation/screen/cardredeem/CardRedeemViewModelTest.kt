/*
 * Tests CardRedeemViewModel over a real CardRedeemUseCase and CardRedeemApi. The invoker is an
 * inline fake that records each operation name and returns whatever reply holds at that moment, so
 * a test can change the server's answer between actions. setUp logs user "u1" into an
 * AuthSessionManager backed by in-memory properties settings before Koin starts, and the API then
 * uses that session. The tests cover the card-info query: a redeemable card opens the confirm
 * dialog with a toast, while a used card or a 429 leaves the action disabled.
 */
package com.yy.myuko.shared.presentation.screen.cardredeem

import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings
import com.yy.myuko.component.ktor.addressing.rdic.RdicResponse
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.auth.local.AuthSettings
import com.yy.myuko.shared.data.cardredeem.api.CardRedeemApi
import com.yy.myuko.shared.data.cardredeem.error.CardRedeemError
import com.yy.myuko.shared.domain.cardredeem.usecase.CardRedeemUseCase
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

@OptIn(ExperimentalCoroutinesApi::class)
class CardRedeemViewModelTest {
    private val calls = mutableListOf<String>()
    /**
     * Read on every invoke. It defaults to status 200 with an empty body, and each test overwrites
     * it before querying.
     */
    private var reply = RdicResponse(200, "")

    private val invoker = object : SemanticInvoker {
        override suspend fun invoke(op: String, params: String?, adSignature: String?, authorization: String?, idempotent: Boolean): RdicResponse {
            calls += op
            return reply
        }
    }

    @Before
    fun setUp() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        // Every create returns a fresh PropertiesSettings over an empty Properties, so nothing
        // carries over between tests.
        val factory = object : Settings.Factory {
            override fun create(name: String?): Settings = PropertiesSettings(Properties())
        }
        val session = AuthSessionManager(AuthSettings(factory, null))
        session.onLoggedIn("u1", "token", null, null, null)
        startKoin { modules(module { single { CardRedeemUseCase(CardRedeemApi(invoker, session)) } }) }
    }

    @After
    fun tearDown() {
        stopKoin()
        Dispatchers.resetMain()
    }

    @Test
    fun queryOfRedeemableCardOpensConfirmDialog() = runBlocking {
        // Status 1 in this card info is the case expected to open the confirm dialog.
        reply = RdicResponse(200, """{"redeemType":1,"faceValue":30,"unit":1,"coinAmount":0,"status":1,"expiredAt":0}""")
        val vm = CardRedeemViewModel()
        // The collector is launched unconfined before any action, so it is already subscribed when
        // the toast is emitted. Its assertion runs inside the coroutine, and the join at the end
        // waits for it.
        val toast = launch(Dispatchers.Unconfined) { assertEquals(CardRedeemEffect.ShowToast("卡密查询成功，请确认兑换", true), vm.sideEffects.first()) }
        vm.dispatchAction(CardRedeemAction.CardPasswordChanged("KEY-1"))
        vm.dispatchAction(CardRedeemAction.QueryInfo)
        val state = withTimeout(2_000) { vm.state.first { it.showConfirmDialog } }
        assertEquals(1, state.cardRedeemInfo?.status)
        assertEquals(CardRedeemUiState.Idle, state.cardRedeemUiState)
        // Only the info operation is called; opening the dialog does not redeem anything.
        assertEquals(listOf("card.info"), calls)
        withTimeout(1_000) { toast.join() }
    }

    @Test
    fun usedCardAndRateLimitKeepConfirmingOff() = runBlocking {
        // Status 2 is expected to leave the dialog closed and the action disabled, even though
        // card info is present.
        reply = RdicResponse(200, """{"redeemType":1,"faceValue":30,"unit":1,"coinAmount":0,"status":2,"expiredAt":0}""")
        val vm = CardRedeemViewModel()
        vm.dispatchAction(CardRedeemAction.CardPasswordChanged("KEY-2"))
        vm.dispatchAction(CardRedeemAction.QueryInfo)
        val used = withTimeout(2_000) { vm.state.first { it.cardRedeemInfo != null } }
        assertFalse(used.showConfirmDialog)
        assertFalse(used.isActionEnabled)

        // A 429 with an empty body is expected to map to RateLimitError and the UnableToSubmit
        // state.
        reply = RdicResponse(429, "")
        // A new card password comes before the second query, matching how the first query was set
        // up.
        vm.dispatchAction(CardRedeemAction.CardPasswordChanged("KEY-3"))
        vm.dispatchAction(CardRedeemAction.QueryInfo)
        val limited = withTimeout(2_000) { vm.state.first { it.cardRedeemUiState is CardRedeemUiState.UnableToSubmit } }
        assertEquals(CardRedeemError.RateLimitError(), limited.cardRedeemError)
        assertFalse(limited.isActionEnabled)
    }
}
