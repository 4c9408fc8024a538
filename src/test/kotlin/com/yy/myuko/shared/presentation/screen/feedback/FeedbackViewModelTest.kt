/*
 * Drives FeedbackViewModel's submit form against repositories whose calls reach an in-process
 * BackendServer with fb01 logged in, taking it from two rejected submits to an accepted one. setUp
 * stores the login in an AuthSessionManager and registers auth, the feedback use cases and a
 * LoginOverlay in Koin. One collector records side effects in order, so their indexes follow the
 * submits: two hints, then the thank-you message, with NavigateBack after it.
 */
package com.yy.myuko.shared.presentation.screen.feedback

import backend.BackendServer
import com.yy.myuko.shared.data.auth.AuthRepositoryImpl
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.auth.api.UserAuthApi
import com.yy.myuko.shared.data.auth.local.AuthSettings
import com.yy.myuko.shared.data.feedback.FeedbackRepositoryImpl
import com.yy.myuko.shared.data.feedback.api.FeedbackApi
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.RememberedCredentialStore
import com.yy.myuko.shared.domain.auth.model.RememberedCredential
import com.yy.myuko.shared.domain.feedback.FeedbackRepository
import com.yy.myuko.shared.domain.feedback.usecase.GetFeedbackTypesUseCase
import com.yy.myuko.shared.domain.feedback.usecase.SubmitFeedbackUseCase
import com.yy.myuko.shared.domain.login.LoginOverlay
import com.yy.myuko.shared.presentation.screen.feedback.commit.FEEDBACK_HINT_SELECT_TYPE
import com.yy.myuko.shared.presentation.screen.feedback.commit.FeedbackAction
import com.yy.myuko.shared.presentation.screen.feedback.commit.FeedbackEffect
import com.yy.myuko.shared.presentation.screen.feedback.commit.FeedbackViewModel
import com.yy.myuko.testing.StandInClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.bind
import org.koin.dsl.module

/** Feedback submit through the form's view model against the backend stand-in. */
@OptIn(ExperimentalCoroutinesApi::class)
class FeedbackViewModelTest {
    private val server = BackendServer()
    /**
     * Set in setUp and reused to list the account's feedback straight from the server.
     */
    private lateinit var token: String
    private val invoker = StandInClient.inProcess(server)

    @Before
    fun setUp() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val login = StandInClient.loginInProcess(server, "fb01")
        token = login["accessToken"]!!.jsonPrimitive.content
        val factory = StandInClient.newStoreSettings()
        val settings = AuthSettings(factory, null)
        val session = AuthSessionManager(settings)
        session.onLoggedIn(login["userId"]!!.jsonPrimitive.content, token, null, null, null)
        // Remembers nothing: reads return null and writes do nothing.
        val credentials = object : RememberedCredentialStore {
            override fun read(): RememberedCredential? = null
            override fun readPassword(account: String): String? = null
            override fun save(account: String, password: String) = Unit
            override fun clearPassword() = Unit
        }
        startKoin {
            modules(
                module {
                    // Registered as AuthRepositoryImpl and, through bind, as AuthRepository too.
                    single { AuthRepositoryImpl(UserAuthApi(invoker, session), session, settings, credentials, { null }) } bind AuthRepository::class
                    single<FeedbackRepository> { FeedbackRepositoryImpl(FeedbackApi(invoker, session), null) }
                    single { GetFeedbackTypesUseCase(get()) }
                    single { SubmitFeedbackUseCase(get()) }
                    single { LoginOverlay() }
                },
            )
        }
    }

    @After
    fun tearDown() {
        stopKoin()
        Dispatchers.resetMain()
    }

    @Test
    fun submitsTheChosenTypeAndLeaves() = runBlocking {
        val vm = FeedbackViewModel(source = "me", sourcePage = "setting")
        val effects = mutableListOf<FeedbackEffect>()
        // Collects in a scope outside runBlocking, which would otherwise wait on the endless
        // collect; the job is cancelled once the effects are checked.
        val collecting = CoroutineScope(Dispatchers.Default).launch { vm.sideEffects.collect { effects += it } }
        // Waits for the collector, so the first hint is not sent before anyone listens.
        vm.awaitSubscription()
        // Waits until the feedback types have loaded; the last one is chosen later.
        val types = withTimeout(5_000) { vm.state.first { it.types.isNotEmpty() } }.types

        // Nothing typed, no type chosen: the form says what is missing and sends nothing.
        vm.dispatchAction(FeedbackAction.Submit)
        withTimeout(2_000) { while (effects.isEmpty()) kotlinx.coroutines.delay(10) }
        // Only the kind of the first hint is checked, not its text.
        assertTrue(effects.first() is FeedbackEffect.ShowHint)
        vm.dispatchAction(FeedbackAction.UpdateContent("首页加载很慢"))
        vm.dispatchAction(FeedbackAction.Submit)
        withTimeout(2_000) { while (effects.size < 2) kotlinx.coroutines.delay(10) }
        // With content but no type chosen, the second hint is the select-type one.
        assertEquals(FeedbackEffect.ShowHint(FEEDBACK_HINT_SELECT_TYPE), effects[1])

        vm.dispatchAction(FeedbackAction.SelectType(types.last()))
        vm.dispatchAction(FeedbackAction.Submit)
        // The state turns submitted before the effects are checked.
        withTimeout(5_000) { vm.state.first { it.isSubmitted } }
        withTimeout(2_000) { while (FeedbackEffect.NavigateBack !in effects) kotlinx.coroutines.delay(10) }
        // Index 2 holds the thank-you message, so it comes before NavigateBack, which the wait
        // above found later in the list.
        assertEquals(FeedbackEffect.ShowMessage("感谢您的反馈，我们将尽快处理", true), effects[2])
        collecting.cancel()

        // The server keeps it under the account, with the chosen type.
        val list = server.answer("feedback.list", """{"pageIndex":1,"pageSize":20}""", "Bearer $token").second
        // The response text is also the failure message, so a failed check prints what the server
        // returned.
        assertTrue(list, list.contains("首页加载很慢") && list.contains(types.last().name))
    }
}
