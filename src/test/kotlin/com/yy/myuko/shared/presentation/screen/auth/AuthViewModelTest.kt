/*
 * Checks that a login answer saying the account must still register does not sign the user in.
 * Dependencies are Java dynamic proxies that answer by method name, and the view model gets them
 * from a Koin module started in the test. The view model sends a message effect, and the test
 * asserts that no login session was saved.
 */
package com.yy.myuko.shared.presentation.screen.auth

import arrow.core.Either
import com.russhwolf.settings.Settings
import com.yy.myuko.shared.data.app.local.AppSettings
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.RememberedCredentialStore
import com.yy.myuko.shared.domain.auth.model.LoginData
import com.yy.myuko.shared.domain.auth.model.LoginResult
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.auth.model.PasswordPolicy
import com.yy.myuko.shared.domain.auth.usecase.GetEmailSuffixesUseCase
import com.yy.myuko.shared.domain.auth.usecase.GetPasswordPolicyUseCase
import com.yy.myuko.shared.domain.auth.usecase.GetRegisterTitleConfigUseCase
import com.yy.myuko.shared.domain.auth.usecase.GetUserStatusUseCase
import com.yy.myuko.shared.domain.auth.usecase.LoginUserUseCase
import com.yy.myuko.shared.domain.auth.usecase.ObserveLoginStateUseCase
import com.yy.myuko.shared.domain.auth.usecase.RegisterUserUseCase
import com.yy.myuko.shared.domain.auth.usecase.SendVerifyCodeUseCase
import com.yy.myuko.shared.domain.auth.util.DefaultLoginInputValidator
import com.yy.myuko.shared.domain.auth.util.DefaultRegisterInputValidator
import com.yy.myuko.shared.domain.login.AccountNoticeOverlay
import com.yy.myuko.shared.domain.profile.ProfileRepository
import com.yy.myuko.shared.presentation.screen.bindingemail.BindEmailOverlay
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

@OptIn(ExperimentalCoroutinesApi::class)
class AuthViewModelTest {
    @Before
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun tearDown() {
        // `startKoin` is global and fails if Koin is already started, so each test must stop it.
        stopKoin()
        Dispatchers.resetMain()
    }

    /**
     * Object methods get fixed answers so hashing, equality and printing never reach the test's
     * lambda. Every other call goes to `answer` with the method's name and arguments.
     */
    private inline fun <reified T : Any> answering(crossinline answer: (String, Array<out Any?>?) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            when (method.name) {
                "hashCode" -> 0
                "equals" -> false
                "toString" -> T::class.java.simpleName
                else -> answer(method.name, args)
            }
        } as T

    @Test
    fun anAccountThatMustStillRegisterIsNotSignedIn() = runBlocking {
        val saved = mutableListOf<LoginData>()
        val loginState = MutableStateFlow<LoginState>(LoginState.LoggedOut)
        // Only the listed methods answer; any other call fails with its name.
        val repository: AuthRepository = answering { name, args ->
            when (name) {
                "getLoginState" -> loginState
                "getEncryptPublicKey" -> Either.Right("key")
                "login" -> Either.Right(LoginResult(200, "", LoginData("u1", "token", null, null, null, needRegister = true)))
                "saveLoginSession" -> saved.add(args!![0] as LoginData).let { }
                "getPasswordPolicy" -> Either.Right(PasswordPolicy.Default)
                "getEmailSuffixes" -> Either.Right(emptyList<String>())
                else -> error("not used: $name")
            }
        }
        // Registers everything `AuthViewModel` takes from Koin, built on the same proxy
        // repository.
        startKoin {
            modules(
                module {
                    single { LoginUserUseCase(repository, DefaultLoginInputValidator()) }
                    single { RegisterUserUseCase(repository, DefaultRegisterInputValidator(), GetPasswordPolicyUseCase(repository)) }
                    single { SendVerifyCodeUseCase(repository) }
                    single { GetEmailSuffixesUseCase(repository) }
                    single { GetRegisterTitleConfigUseCase(null) }
                    single { GetPasswordPolicyUseCase(repository) }
                    single { ObserveLoginStateUseCase(repository) }
                    // Every call on the remembered-credential store returns null.
                    single<RememberedCredentialStore> { answering { _, _ -> null } }
                    single { AccountNoticeOverlay() }
                    single {
                        BindEmailOverlay(
                            repository,
                            answering<ProfileRepository> { name, _ -> error("not used: $name") },
                            AppSettings(answering<Settings.Factory> { _, _ -> answering<Settings> { name, _ -> error("not used: $name") } }),
                            GetUserStatusUseCase(repository),
                        )
                    }
                },
            )
        }
        val vm = AuthViewModel(Dispatchers.Unconfined)
        // Starts collecting before the login is sent, and Unconfined starts it at once, so the
        // message effect is not missed.
        val message = launch(Dispatchers.Unconfined) { vm.sideEffects.first { it is AuthEffect.ShowMessage } }
        vm.dispatchAction(AuthAction.SubmitLogin("a1@gmail.com", "secret", usedRememberedCredential = false))
        // Fails after 5 s if no message effect arrives.
        withTimeout(5_000) { message.join() }

        // The register-required answer without a server message clears the login: no session is saved.
        assertEquals(emptyList<LoginData>(), saved)
    }
}
