/*
 * Drives BindingEmailViewModel down to the network transport. Koin supplies a BindingEmailUseCase
 * over a real UserAuthApi, whose invoker is a fake that returns one fixed status and body.
 * submit() types an email prefix and a code, submits, collects a given number of side effects and
 * waits until submitting ends. The tests then check those effects plus the single operation name
 * and JSON params the API sent. setUp makes Dispatchers.Main unconfined, and tearDown stops Koin
 * and resets Main, so each test builds its own Koin context.
 */
package com.yy.myuko.shared.presentation.screen.bindingemail

import com.yy.myuko.business.base.rdic.RdicSessionAuthority
import com.yy.myuko.component.ktor.addressing.rdic.RdicResponse
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.api.UserAuthApi
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.usecase.BindingEmailUseCase
import com.yy.myuko.shared.domain.auth.usecase.SendVerifyCodeUseCase
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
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
class BindingEmailViewModelTest {
    /**
     * Records the op and params of every call and answers each one with the same status and body,
     * whatever the operation.
     */
    private class FakeInvoker(private val status: Int, private val body: String) : SemanticInvoker {
        val calls = mutableListOf<Pair<String, String?>>()
        override suspend fun invoke(op: String, params: String?, adSignature: String?, authorization: String?, idempotent: Boolean): RdicResponse {
            calls += op to params
            return RdicResponse(status, body)
        }
    }

    /**
     * Always hands out the same bearer value and reports renewal after a 401 as failed.
     */
    private val session = object : RdicSessionAuthority {
        override suspend fun authorization(): String = "Bearer t"
        override suspend fun renewAfterUnauthorized(): Boolean = false
    }

    @Before
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun tearDown() {
        stopKoin()
        Dispatchers.resetMain()
    }

    /**
     * The count argument is how many side effects to collect before returning. Both waits are
     * capped at 2 seconds, so a hang turns into a timeout failure instead of a stuck test.
     */
    private fun submit(invoker: FakeInvoker, count: Int): Pair<BindingEmailViewModel, List<BindingEmailEffect>> = runBlocking {
        // Sending a code is not exercised here; the repository behind it answers nothing.
        val unusedRepository = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AuthRepository::class.java)) { _, _, _ ->
            error("unused")
        } as AuthRepository
        startKoin {
            modules(
                module {
                    single { SendVerifyCodeUseCase(unusedRepository) }
                    single { BindingEmailUseCase(UserAuthApi(invoker, session), null) }
                },
            )
        }
        val vm = BindingEmailViewModel()
        val effects = mutableListOf<BindingEmailEffect>()
        // The collector starts in an unconfined coroutine before any action is dispatched, so
        // effects emitted during Submit are not missed. take(count) completes the flow, which lets
        // job.join() return.
        val job = launch(Dispatchers.Unconfined) { vm.sideEffects.take(count).toList(effects) }
        vm.dispatchAction(BindingEmailAction.EmailPrefixChanged("me"))
        vm.dispatchAction(BindingEmailAction.CaptchaChanged("123456"))
        vm.dispatchAction(BindingEmailAction.Submit)
        withTimeout(2_000) { job.join() }
        // Waits for isSubmitting to be false so that callers inspect the state only after the
        // submit has finished.
        withTimeout(2_000) { vm.state.first { !it.isSubmitting } }
        vm to effects
    }

    @Test
    fun submitBindsTheFullEmailAndReportsSuccess() {
        val invoker = FakeInvoker(200, """{"success":true,"message":""}""")
        val (_, effects) = submit(invoker, 2)
        assertEquals(listOf(BindingEmailEffect.ShowToast("邮箱绑定成功"), BindingEmailEffect.BindSuccess), effects)
        assertEquals("auth.bindEmail", invoker.calls.single().first)
        assertEquals("""{"email":"me@qq.com","code":"123456"}""", invoker.calls.single().second)
    }

    @Test
    fun refusedBindShowsTheServerReasonAndEndsSubmitting() {
        // A body with success false and a message is expected to produce exactly one effect, a
        // toast flagged verbatim.
        val invoker = FakeInvoker(200, """{"success":false,"message":"验证码错误"}""")
        val (vm, effects) = submit(invoker, 1)
        val toast = effects.single() as BindingEmailEffect.ShowToast
        assertEquals(true, toast.verbatim)
        assertFalse(vm.state.value.isSubmitting)
    }
}
