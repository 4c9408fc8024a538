/*
 * Tests the order RegisterUserUseCase follows: check the input against the fetched password
 * policy, then fetch the encryption key, then register. It also checks how server errors turn into
 * RegisterError values. The fake repository records "key" and "register:<key>" in call order and
 * returns configurable results. Its policy requires 8 characters and a number, and any member the
 * use case should never reach throws.
 */
package com.yy.myuko.shared.domain.auth

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.auth.error.RegisterError
import com.yy.myuko.shared.domain.auth.model.CodeType
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.auth.model.PasswordPolicy
import com.yy.myuko.shared.domain.auth.model.RegisterInput
import com.yy.myuko.shared.domain.auth.model.RegisterResult
import com.yy.myuko.shared.domain.auth.model.SendVerifyCodeResult
import com.yy.myuko.shared.domain.auth.usecase.GetPasswordPolicyUseCase
import com.yy.myuko.shared.domain.auth.usecase.RegisterUserUseCase
import com.yy.myuko.shared.domain.auth.util.DefaultRegisterInputValidator
import com.yy.myuko.shared.domain.profile.model.UserProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RegisterUserUseCaseTest {
    /**
     * key and registered choose what the two recorded calls return.
     */
    private class FakeAuthRepository(
        private val key: Either<DomainError, String> = "pk".right(),
        private val registered: Either<DomainError, RegisterResult> = RegisterResult(message = "ok").right(),
    ) : AuthRepository {
        /**
         * getPasswordPolicy is not recorded, so an empty list only shows that the key fetch and
         * register never ran.
         */
        val calls = mutableListOf<String>()
        override val loginState: StateFlow<LoginState> = MutableStateFlow(LoginState.LoggedOut)
        override suspend fun getEncryptPublicKey(): Either<DomainError, String> { calls += "key"; return key }
        override suspend fun register(input: RegisterInput, publicKey: String): Either<DomainError, RegisterResult> {
            calls += "register:$publicKey"
            return registered
        }
        override suspend fun sendVerifyCode(email: String, type: CodeType, extra: String?): Either<DomainError, SendVerifyCodeResult> =
            SendVerifyCodeResult("sent").right()
        override suspend fun refreshUserProfile(): Result<UserProfile> = Result.failure(IllegalStateException())
        /**
         * This policy, not the default one, decides the password errors below.
         */
        override suspend fun getPasswordPolicy(): Either<DomainError, PasswordPolicy> =
            PasswordPolicy(minLength = 8, requireNumber = true).right()
        /**
         * These members throw if reached, so a registration that strays into them fails the test.
         */
        override suspend fun login(input: com.yy.myuko.shared.domain.auth.model.LoginInput, publicKey: String, usedRememberedCredential: Boolean): Either<DomainError, com.yy.myuko.shared.domain.auth.model.LoginResult> = error("unused")
        override fun saveLoginSession(data: com.yy.myuko.shared.domain.auth.model.LoginData) = error("unused")
        override suspend fun logout() = error("unused")
        override suspend fun getUserStatus(): Either<DomainError, com.yy.myuko.shared.domain.auth.model.UserStatus> = error("unused")
        override suspend fun getEmailSuffixes(): Either<DomainError, List<String>> = error("unused")
        override suspend fun changePassword(oldPassword: String, newPassword: String, publicKey: String): Either<DomainError, Unit> = error("unused")
        override suspend fun forgetPassword(input: com.yy.myuko.shared.domain.auth.model.ForgetPasswordInput, publicKey: String): Either<DomainError, Unit> = error("unused")
    }

    /**
     * The default password has 9 characters and a digit, so it passes the policy; confirm matches
     * unless given.
     */
    private fun input(password: String = "secret123", confirm: String = password, email: String = "a@b.c") =
        RegisterInput(email, "1234", password, confirm, nickname = null, invitationCode = null)

    /**
     * The same fake backs both the use case and its policy lookup.
     */
    private fun useCase(repo: FakeAuthRepository) =
        RegisterUserUseCase(repo, DefaultRegisterInputValidator(), GetPasswordPolicyUseCase(repo))

    @Test
    fun validInputFetchesKeyThenRegisters() = runTest {
        val repo = FakeAuthRepository()
        assertEquals(RegisterResult(message = "ok").right(), useCase(repo)(input()))
        // The key is fetched first and passed on unchanged to register.
        assertEquals(listOf("key", "register:pk"), repo.calls)
    }

    @Test
    fun invalidInputStopsBeforeAnyRepositoryCall() = runTest {
        val repo = FakeAuthRepository()
        // An email of just a space counts as empty.
        assertEquals(RegisterError.EmptyEmail.left(), useCase(repo)(input(email = " ")))
        // The four-character password fails the fetched minimum of 8, not the default 6.
        assertEquals(RegisterError.PasswordTooShort(8).left(), useCase(repo)(input(password = "abc1")))
        // Eight characters is long enough but has no digit.
        assertEquals(RegisterError.PasswordMissingNumber.left(), useCase(repo)(input(password = "abcdefgh")))
        assertEquals(RegisterError.PasswordMismatch.left(), useCase(repo)(input(confirm = "secret124")))
        assertTrue(repo.calls.isEmpty())
    }

    @Test
    fun serverRejectionsMapToRegisterErrors() = runTest {
        // A 409 from register means the email is already taken.
        val taken = FakeAuthRepository(registered = DomainError.Network.Http(409).left())
        assertEquals(RegisterError.EmailAlreadyRegistered.left(), useCase(taken)(input()))

        // A 400 with this message becomes an invalid invite code.
        val invite = FakeAuthRepository(registered = DomainError.Network.Http(400, "邀请码无效").left())
        assertEquals(RegisterError.InvalidInviteCode.left(), useCase(invite)(input()))

        val noKey = FakeAuthRepository(key = DomainError.Network.Timeout().left())
        val result = useCase(noKey)(input())
        // A timeout on the key fetch becomes EncryptKeyUnavailable, and register is never called.
        assertTrue(result.leftOrNull() is RegisterError.EncryptKeyUnavailable)
        assertEquals(listOf("key"), noKey.calls)
    }
}
