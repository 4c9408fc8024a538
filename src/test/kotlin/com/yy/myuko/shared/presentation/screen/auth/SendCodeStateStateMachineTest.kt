/*
 * Exercises a send-code state machine that starts in Sending and reaches the repository only
 * through SendVerifyCodeUseCase. A fake repository returns one canned reply, and that reply picks
 * the path: a success with a retry delay, a 409 error for a registration code, or a blank email
 * that never reaches the repository. Each test launches the machine in the runTest background
 * scope and waits on its state flow for the first state that matches. It then checks what the fake
 * recorded and what the machine reported through its message callback.
 */
package com.yy.myuko.shared.presentation.screen.auth

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.CodeType
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.auth.model.SendVerifyCodeResult
import com.yy.myuko.shared.domain.auth.usecase.SendVerifyCodeUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SendCodeStateStateMachineTest {
    /**
     * Returns the same canned result for every sendVerifyCode call and records each call. Every
     * other member throws through error("unused"), so a test fails loudly if the machine touches
     * any other part of the repository.
     */
    private class FakeAuthRepository(
        private val sent: Either<DomainError, SendVerifyCodeResult>,
    ) : AuthRepository {
        val sends = mutableListOf<String>()
        /**
         * Fixed at LoggedOut; no test in this file changes it.
         */
        override val loginState: StateFlow<LoginState> = MutableStateFlow(LoginState.LoggedOut)
        override suspend fun sendVerifyCode(email: String, type: CodeType, extra: String?): Either<DomainError, SendVerifyCodeResult> {
            sends += "$email/$type"
            return sent
        }
        override suspend fun getEncryptPublicKey(): Either<DomainError, String> = error("unused")
        override suspend fun register(input: com.yy.myuko.shared.domain.auth.model.RegisterInput, publicKey: String): Either<DomainError, com.yy.myuko.shared.domain.auth.model.RegisterResult> = error("unused")
        override suspend fun refreshUserProfile(): Result<com.yy.myuko.shared.domain.profile.model.UserProfile> = error("unused")
        override suspend fun getPasswordPolicy(): Either<DomainError, com.yy.myuko.shared.domain.auth.model.PasswordPolicy> = error("unused")
        override suspend fun login(input: com.yy.myuko.shared.domain.auth.model.LoginInput, publicKey: String, usedRememberedCredential: Boolean): Either<DomainError, com.yy.myuko.shared.domain.auth.model.LoginResult> = error("unused")
        override fun saveLoginSession(data: com.yy.myuko.shared.domain.auth.model.LoginData) = error("unused")
        override suspend fun logout() = error("unused")
        override suspend fun getUserStatus(): Either<DomainError, com.yy.myuko.shared.domain.auth.model.UserStatus> = error("unused")
        override suspend fun getEmailSuffixes(): Either<DomainError, List<String>> = error("unused")
        override suspend fun changePassword(oldPassword: String, newPassword: String, publicKey: String): Either<DomainError, Unit> = error("unused")
        override suspend fun forgetPassword(input: com.yy.myuko.shared.domain.auth.model.ForgetPasswordInput, publicKey: String): Either<DomainError, Unit> = error("unused")
    }

    /**
     * Holds one (message, isError, verbatim) triple per callback invocation; an empty list means
     * the machine reported nothing to the user.
     */
    private val messages = mutableListOf<Triple<String, Boolean, Boolean>>()

    private fun machine(repo: FakeAuthRepository, email: String = "a@b.c", type: CodeType = CodeType.BindEmail) =
        SendCodeStateStateMachine(
            email,
            type,
            SendVerifyCodeUseCase(repo),
            { message, isError, verbatim -> messages += Triple(message, isError, verbatim) },
            SendCodeUiState.Sending,
        )

    @Test
    fun sendingSendsOnceThenCountsDownToReSend() = runTest {
        // A retryAfterSeconds of 2 makes the expected sequence Cooldown(2), then Cooldown(1), then
        // Ready.ReSend.
        val repo = FakeAuthRepository(SendVerifyCodeResult("sent", retryAfterSeconds = 2).right())
        val state = machine(repo).launchIn(backgroundScope).state
        // Each first call suspends until a matching state appears. The three asserts in a row
        // therefore check both the countdown values and that ReSend comes last.
        assertEquals(SendCodeUiState.Cooldown(2), state.first { it is SendCodeUiState.Cooldown })
        assertEquals(SendCodeUiState.Cooldown(1), state.first { it == SendCodeUiState.Cooldown(1) })
        assertEquals(SendCodeUiState.Ready.ReSend, state.first { it is SendCodeUiState.Ready })
        // Exactly one send, even though the machine passes through several cooldown states.
        assertEquals(listOf("a@b.c/BindEmail"), repo.sends)
        assertTrue(messages.isEmpty())
    }

    @Test
    fun registeredEmailKeepsItsTextInTheState() = runTest {
        // A 409 Http error on a Register code is expected to end in Ready.EmailRegistered, with
        // nothing sent to the message callback.
        val repo = FakeAuthRepository(DomainError.Network.Http(409, "邮箱已注册").left())
        val state = machine(repo, type = CodeType.Register).launchIn(backgroundScope).state
        val ready = state.first { it is SendCodeUiState.Ready }
        assertTrue(ready is SendCodeUiState.Ready.EmailRegistered)
        assertTrue(messages.isEmpty())
    }

    @Test
    fun blankEmailFailsBackToIdleWithItsMessage() = runTest {
        val repo = FakeAuthRepository(SendVerifyCodeResult("sent").right())
        // A single space counts as blank. The machine is expected to stop before any send and
        // report its prompt with isError and verbatim both false.
        val state = machine(repo, email = " ").launchIn(backgroundScope).state
        assertEquals(SendCodeUiState.Ready.Idle, state.first { it is SendCodeUiState.Ready })
        assertEquals(listOf(Triple("请输入邮箱", false, false)), messages)
        assertTrue(repo.sends.isEmpty())
    }
}
