/*
 * Runs register, login, renewal, logout, password change, invite and forced login steps through
 * the app's auth use cases and AuthRepositoryImpl against one in-process BackendServer. Requests
 * go over HTTP via invoker. AuthSessionManager keeps tokens in AuthSettings and renews them
 * through a KtorSessionTokenRefresher that uses the same invoker. An in-memory
 * RememberedCredentialStore records what login and password change save or clear. Each test
 * registers its own email because the server keeps accounts across tests.
 */
package com.yy.myuko.shared.data.auth

import arrow.core.getOrElse
import backend.BackendServer
import com.yy.myuko.shared.data.auth.api.UserAuthApi
import com.yy.myuko.shared.data.auth.local.AuthSettings
import com.yy.myuko.shared.data.welfare.api.WelfareApi
import com.yy.myuko.shared.domain.auth.RememberedCredentialStore
import com.yy.myuko.shared.domain.auth.error.LoginError
import com.yy.myuko.shared.domain.auth.error.RegisterError
import com.yy.myuko.shared.domain.auth.error.ResetPasswordError
import com.yy.myuko.shared.domain.auth.model.CodeType
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.auth.model.RegisterInput
import com.yy.myuko.shared.domain.auth.model.RememberedCredential
import com.yy.myuko.shared.domain.auth.model.SessionInvalidationReason
import com.yy.myuko.shared.domain.auth.usecase.GetPasswordPolicyUseCase
import com.yy.myuko.shared.domain.auth.usecase.GetUserStatusUseCase
import com.yy.myuko.shared.domain.auth.usecase.LoginUserUseCase
import com.yy.myuko.shared.domain.auth.usecase.LogoutUseCase
import com.yy.myuko.shared.domain.auth.usecase.ObserveLoginStateUseCase
import com.yy.myuko.shared.domain.auth.usecase.RegisterUserUseCase
import com.yy.myuko.shared.domain.auth.usecase.ResetPasswordUseCase
import com.yy.myuko.shared.domain.auth.usecase.SendVerifyCodeUseCase
import com.yy.myuko.shared.domain.auth.util.DefaultLoginInputValidator
import com.yy.myuko.shared.domain.auth.util.DefaultRegisterInputValidator
import com.yy.myuko.shared.presentation.screen.auth.AuthRegisterFlowPolicy
import com.yy.myuko.shared.presentation.screen.auth.LoginOutcome
import com.yy.myuko.shared.presentation.screen.auth.parseLoginOutcome
import com.yy.myuko.shared.presentation.screen.bindingemail.BindEmailPromptSource
import com.yy.myuko.testing.StandInClient
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** Register, log in, tokens and password change through the app's own auth code against the backend stand-in. */
class AuthFlowTest {
    private val invoker = StandInClient.overHttp(server)
    private val settings = AuthSettings(StandInClient.sharedStoreSettings(), null)
    /**
     * The refresher's first argument throws if it is ever called, so renewals in these tests go
     * through invoker. renewNow below relies on the refresher attached here.
     */
    private val session = AuthSessionManager(settings).also { sm ->
        sm.attachTokenRefresher(KtorSessionTokenRefresher({ error("no HTTP client") }, sm, { invoker }))
    }
    /**
     * Holds a single account and its password. read reports whether a password is kept, and
     * readPassword answers only for the saved account; clearPassword keeps the account.
     */
    private val remembered = object : RememberedCredentialStore {
        var account: String? = null
        var password: String? = null
        override fun read() = account?.let { RememberedCredential(it, password != null) }
        override fun readPassword(account: String) = password.takeIf { account == this.account }
        override fun save(account: String, password: String) { this.account = account; this.password = password }
        override fun clearPassword() { password = null }
    }
    private val repository = AuthRepositoryImpl(UserAuthApi(invoker, session), session, settings, remembered) { null }
    private val policy = GetPasswordPolicyUseCase(repository)
    private val login = LoginUserUseCase(repository, DefaultLoginInputValidator())
    private val loginState = ObserveLoginStateUseCase(repository)

    /**
     * Requests a register code and takes the first run of six digits from the reply message as the
     * code. It then registers with that code, the password given twice and the optional invite
     * code. Any failure throws and fails the test.
     */
    private suspend fun register(email: String, password: String, inviteCode: String? = null) {
        val sent = SendVerifyCodeUseCase(repository)(email, CodeType.Register).getOrElse { error("$it") }
        val code = Regex("\\d{6}").find(sent.message)!!.value
        RegisterUserUseCase(repository, DefaultRegisterInputValidator(), policy)(RegisterInput(email, code, password, password, null, inviteCode))
            .getOrElse { error(it.message) }
    }

    @Test
    fun registerLoginStatusRenewAndLogout() = runBlocking {
        register("ann@gmail.com", "secret1")
        val result = login("ann@gmail.com", "secret1").getOrElse { error(it.message) }
        // The login data is applied to the login state explicitly before the state is checked.
        loginState.dispatchSetLoginState(result.data!!)
        assertTrue(loginState.current() is LoginState.LoggedIn)
        // A successful password login saved the account in remembered with a password kept.
        assertEquals(RememberedCredential("ann@gmail.com", true), remembered.read())
        assertEquals(false, GetUserStatusUseCase(repository)().getOrElse { error("$it") }.needBindEmail)

        // The access token is captured so the test can check that a forced renewal replaces it.
        val before = session.readBearerTokens()!!.accessToken
        assertTrue(session.renewNow())
        assertTrue(session.readBearerTokens()!!.accessToken != before)
        // The renewed token is accepted by the server.
        assertEquals("ann@gmail.com", repository.refreshUserProfile().getOrThrow().email)

        // One-tap login with the remembered password (the password field is empty).
        assertTrue(login("ann@gmail.com", "", usedRememberedCredential = true).isRight())

        // Logout resets the state to LoggedOut and removes the stored bearer tokens.
        LogoutUseCase(repository)()
        assertEquals(LoginState.LoggedOut, loginState.current())
        assertNull(session.readBearerTokens())
    }

    @Test
    fun wrongRegisterCodeSaysSo() = runBlocking {
        // A code is requested, but the made-up 000000 is sent instead. Registration fails as
        // InvalidCaptcha, and the error message carries the server's prefix.
        SendVerifyCodeUseCase(repository)("cid@gmail.com", CodeType.Register).getOrElse { error("$it") }
        val error = RegisterUserUseCase(repository, DefaultRegisterInputValidator(), policy)(
            RegisterInput("cid@gmail.com", "000000", "secret1", "secret1", null, null),
        ).leftOrNull()
        assertTrue("$error", error is RegisterError.InvalidCaptcha && "${error.message}".startsWith("验证码不对"))
    }

    @Test
    fun wrongPasswordAndRejectedRefresh() = runBlocking {
        register("bob@gmail.com", "secret1")
        // A wrong password maps to WrongPassword, and an empty one to EmptyPassword.
        assertEquals(LoginError.WrongPassword, login("bob@gmail.com", "nope123").leftOrNull())
        assertEquals(LoginError.EmptyPassword, login("bob@gmail.com", "").leftOrNull())

        loginState.dispatchSetLoginState(login("bob@gmail.com", "secret1").getOrNull()!!.data!!)
        // The stored refresh token is replaced with one the server never issued. renewNow then
        // fails, the session drops to LoggedOut, and it emits a RefreshRejected invalidation.
        settings.saveRefreshToken("stale")
        assertTrue(!session.renewNow())
        assertEquals(LoginState.LoggedOut, loginState.current())
        assertEquals(SessionInvalidationReason.RefreshRejected, session.sessionInvalidations.first().reason)
    }

    @Test
    fun passwordChangeChecksInputAndDropsRememberedPassword() = runBlocking {
        register("cai@gmail.com", "secret1")
        loginState.dispatchSetLoginState(login("cai@gmail.com", "secret1").getOrNull()!!.data!!)
        val reset = ResetPasswordUseCase(repository, policy, remembered)
        // The arguments are the old password, the new one and its confirmation. A confirmation
        // that differs and a new password equal to the old one each get their own error. A wrong
        // old password comes back as Generic.
        assertEquals(ResetPasswordError.PasswordMismatch, reset("secret1", "secret2", "secret3").leftOrNull())
        assertEquals(ResetPasswordError.SameAsOldPassword, reset("secret1", "secret1", "secret1").leftOrNull())
        assertTrue(reset("wrong12", "secret2", "secret2").leftOrNull() is ResetPasswordError.Generic)

        // A successful change clears the remembered password. After it, only the new password logs
        // in.
        assertTrue(reset("secret1", "secret2", "secret2").isRight())
        assertNull(remembered.readPassword("cai@gmail.com"))
        assertEquals(LoginError.WrongPassword, login("cai@gmail.com", "secret1").leftOrNull())
        assertTrue(login("cai@gmail.com", "secret2").isRight())
    }

    @Test
    fun inviteCodeGivenAtSignUpCountsForTheInviter() = runBlocking {
        register("dan@gmail.com", "secret1")
        loginState.dispatchSetLoginState(login("dan@gmail.com", "secret1").getOrNull()!!.data!!)
        val invite = WelfareApi(invoker, session)
        // The inviter's own code is read, then passed lowercased at sign-up, and the invitee is
        // still counted.
        val code = invite.getInviteInfo().getOrElse { error("$it") }.myInviteCode
        register("eve@gmail.com", "secret1", code.lowercase())
        assertEquals(1, invite.getInviteInfo().getOrElse { error("$it") }.totalInvited)
    }

    @Test
    fun loginWithoutEmailBindsFirstAndUnregisteredAccountGetsTheNotice() = runBlocking {
        // Creates an account without an email directly through server.answer on auth.register,
        // then logs in with it. The login data's outcome is mapped to the step the app requires.
        // The cast throws if the outcome is anything other than RegisterRequired.
        fun step(account: String) = runBlocking {
            server.answer("auth.register", """{"account":"$account","password":"secret1"}""", null)
            val data = login(account, "secret1").getOrElse { error(it.message) }.data!!
            AuthRegisterFlowPolicy.resolveRequiredLoginStep(parseLoginOutcome(data) as LoginOutcome.RegisterRequired)
        }
        // For fay01 the required step is binding an email with an automatic prompt; for legacy01
        // it is confirming the notice instead.
        assertEquals(AuthRegisterFlowPolicy.RequiredLoginStep.BindEmail(BindEmailPromptSource.Auto), step("fay01"))
        assertEquals(AuthRegisterFlowPolicy.RequiredLoginStep.RequestNoticeConfirmation, step("legacy01"))
    }

    /**
     * Starts one server before any test instance exists and stops it after the last test.
     */
    companion object {
        private lateinit var server: BackendServer

        @BeforeClass @JvmStatic
        fun start() {
            server = BackendServer().also { it.start() }
        }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }
}
