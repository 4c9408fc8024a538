/*
 * Carries out account operations through UserAuthApi. Every password is first encrypted with RSA
 * PKCS#1 using the caller's public key and then base64-encoded. If encryption fails, the call
 * returns DomainError.Unknown and no request is sent. Login answers become a session through
 * toLoginData, but login itself does not store the session: callers do that with saveLoginSession,
 * while exchangeLegacyToken stores it directly. The device id comes from deviceProvider, or from a
 * locally stored UUID when it is absent or blank.
 */
package com.yy.myuko.shared.data.auth

import arrow.core.Either
import arrow.core.flatMap
import arrow.core.left
import arrow.core.right
import com.yy.myuko.api.base64Encode
import com.yy.myuko.api.rsaEncryptPkcs1
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.deviceinfo.DeviceProvider
import com.yy.myuko.shared.data.auth.api.LoginApiData
import com.yy.myuko.shared.data.auth.api.UserAuthApi
import com.yy.myuko.shared.data.auth.local.AuthSettings
import com.yy.myuko.shared.data.auth.model.LoginApiRequest
import com.yy.myuko.shared.data.reset.model.ResetPasswordRequest
import com.yy.myuko.shared.data.user.model.toDomain
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.LegacyAuthRepository
import com.yy.myuko.shared.domain.auth.RememberedCredentialStore
import com.yy.myuko.shared.domain.auth.model.CodeType
import com.yy.myuko.shared.domain.auth.model.ForgetPasswordInput
import com.yy.myuko.shared.domain.auth.model.LoginData
import com.yy.myuko.shared.domain.auth.model.LoginInput
import com.yy.myuko.shared.domain.auth.model.LoginResult
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.auth.model.PasswordPolicy
import com.yy.myuko.shared.domain.auth.model.RegisterInput
import com.yy.myuko.shared.domain.auth.model.RegisterResult
import com.yy.myuko.shared.domain.auth.model.SendVerifyCodeResult
import com.yy.myuko.shared.domain.auth.model.UserStatus
import com.yy.myuko.shared.domain.profile.model.UserProfile
import kotlinx.coroutines.flow.StateFlow
import java.util.UUID

/**
 * 账号仓库：经 [UserAuthApi] 调后端，会话交给 [AuthSessionManager]。密码一律用服务端公钥加密后发出；
 * 登录成功时记住账号与密码（供下次一键登录）。也负责把旧版客户端的 token 换成新会话。
 */
class AuthRepositoryImpl(
    private val api: UserAuthApi,
    private val sessionManager: AuthSessionManager,
    private val authSettings: AuthSettings,
    private val rememberedCredentialStore: RememberedCredentialStore,
    private val deviceProvider: () -> DeviceProvider?,
) : AuthRepository, LegacyAuthRepository {
    private val log = logger("AuthRepository")

    /**
     * Reads through to the session manager, so login, logout and invalidation there show up here
     * at once.
     */
    override val loginState: StateFlow<LoginState> get() = sessionManager.loginState

    /**
     * A blank key is treated as a malformed answer (Serialization) instead of being handed to
     * encrypt.
     */
    override suspend fun getEncryptPublicKey(): Either<DomainError, String> =
        api.getEncryptPublicKey().flatMap { data ->
            if (data.publicKey.isBlank()) DomainError.Serialization.left() else data.publicKey.right()
        }

    /**
     * Email and captcha are trimmed; nickname, invitation code and password are not. A reply with
     * success false becomes Http 400 carrying the server message, or an empty string when there is
     * none.
     */
    override suspend fun register(input: RegisterInput, publicKey: String): Either<DomainError, RegisterResult> =
        encrypt(publicKey, input.password).flatMap { encrypted ->
            api.register(input.email.trim(), encrypted, input.captcha.trim(), input.nickname, input.invitationCode)
        }.flatMap { data ->
            if (data.success) RegisterResult(data.message, data.warning).right()
            else DomainError.Network.Http(400, data.message.orEmpty()).left()
        }

    /**
     * The email is trimmed and the code type is sent as its server scene name.
     */
    override suspend fun sendVerifyCode(email: String, type: CodeType, extra: String?): Either<DomainError, SendVerifyCodeResult> =
        api.sendVerifyCode(email.trim(), type.scene).map { SendVerifyCodeResult(it.message, it.retryAfter) }

    /**
     * Converts the Either into a Result, wrapping the error's text in an IllegalStateException. A
     * blank nickname, including one of only spaces, falls back to the account name.
     */
    override suspend fun refreshUserProfile(): Result<UserProfile> =
        api.getUserInfo().fold(
            ifLeft = { Result.failure(IllegalStateException("user info failed: $it")) },
            ifRight = { info ->
                Result.success(
                    UserProfile(
                        id = info.userId,
                        name = info.nickname.ifBlank { info.account },
                        email = info.email,
                        phone = info.phone,
                        avatar = info.avatar,
                        showBindEmailBtn = info.needBindEmail,
                        status = info.status,
                        sex = info.sex,
                        birthday = info.birthday,
                        titles = info.titles.map { it.toDomain() },
                    ),
                )
            },
        )

    override suspend fun getPasswordPolicy(): Either<DomainError, PasswordPolicy> =
        api.getPasswordPolicy().map {
            // Positional arguments: their order must match PasswordPolicy's constructor.
            PasswordPolicy(it.minLength, it.maxLength, it.requireLetter, it.requireNumber, it.requireSpecial)
        }

    /**
     * With usedRememberedCredential set, input.password is ignored and the stored password for the
     * account is used instead. If none is stored, the call returns Http 400 before any network
     * request.
     */
    override suspend fun login(input: LoginInput, publicKey: String, usedRememberedCredential: Boolean): Either<DomainError, LoginResult> {
        val password = if (usedRememberedCredential) {
            rememberedCredentialStore.readPassword(input.account)
                ?: return DomainError.Network.Http(400, "记住的密码已失效，请重新输入").left()
        } else {
            input.password
        }
        // The provider is called on each login and may return null; awaitDeviceId can suspend.
        val device = deviceProvider()
        // Device id fallback: null or blank from the provider uses the locally stored UUID. A
        // missing provider sends "Android" as the device name.
        return encrypt(publicKey, password).flatMap { encrypted ->
            api.login(
                LoginApiRequest(
                    account = input.account,
                    password = encrypted,
                    deviceId = device?.awaitDeviceId()?.ifBlank { null } ?: authSettings.localDeviceId(),
                    deviceName = device?.deviceName ?: "Android",
                    accountType = input.accountType?.name,
                ),
            )
        }.map { data ->
            val loginData = data.toLoginData()
            // The plain password is stored, not the encrypted one, so a later remembered login can
            // encrypt it again with whatever public key that call receives.
            if (loginData != null) rememberedCredentialStore.save(input.account, password)
            // The code is 200 only when toLoginData produced a session, otherwise 400; the server
            // message passes through in both cases.
            LoginResult(code = if (loginData != null) 200 else 400, msg = data.message, data = loginData)
        }
    }

    /**
     * Goes to onLoggedIn, which also advances the session generation.
     */
    override fun saveLoginSession(data: LoginData) {
        sessionManager.onLoggedIn(data.userId, data.accessToken, data.refreshToken, data.expireTime, data.refreshExpireTime)
    }

    override suspend fun logout() {
        // The server logout is called only while an access token exists. Its failure is only
        // logged; the local session is cleared afterwards whatever the outcome.
        if (sessionManager.readBearerTokens() != null) {
            api.logout().onLeft { log.w { "logout call failed: $it" } }
        }
        sessionManager.onLoggedOut()
    }

    override suspend fun getUserStatus(): Either<DomainError, UserStatus> =
        api.getUserStatus().map { UserStatus(it.needBindEmail, it.hasNewMessages) }

    override suspend fun getEmailSuffixes(): Either<DomainError, List<String>> =
        api.getEmailSuffixes().map { it.suffixes }

    /**
     * The old password is encrypted first, then the new one; either failure stops before the API
     * call. The encrypted new password fills the first and third request arguments and the old one
     * the second.
     */
    override suspend fun changePassword(oldPassword: String, newPassword: String, publicKey: String): Either<DomainError, Unit> =
        encrypt(publicKey, oldPassword).flatMap { old ->
            encrypt(publicKey, newPassword).flatMap { new -> api.changePassword(ResetPasswordRequest(new, old, new)) }
        }.flatMap { it.toUnit() }

    /**
     * Unlike register, email and verify code are passed without trimming.
     */
    override suspend fun forgetPassword(input: ForgetPasswordInput, publicKey: String): Either<DomainError, Unit> =
        encrypt(publicKey, input.password)
            .flatMap { api.forgetPassword(input.email, input.verifyCode, it) }
            .flatMap { it.toUnit() }

    /** 旧版 token 存在时换新会话；换成功（或服务端拒绝该 token）后删除旧 token。 */
    override suspend fun exchangeLegacyToken(): Boolean {
        // Having no legacy token counts as done, so the result is true.
        val legacy = authSettings.readLegacyToken() ?: return true
        // Same device id fallback as login.
        val deviceId = deviceProvider()?.awaitDeviceId()?.ifBlank { null } ?: authSettings.localDeviceId()
        // A 401, or any HTTP 4xx, means the token was refused, so it is deleted and not tried
        // again. Other errors, such as network failures or 5xx, keep it for a later attempt. Both
        // paths return false. A success without a usable session also returns false and keeps the
        // token.
        return api.exchangeLegacyToken(legacy, deviceId).fold(
            ifLeft = { error ->
                val rejected = error is DomainError.Network.Unauthorized ||
                    (error is DomainError.Network.Http && error.code in 400..499)
                if (rejected) authSettings.clearLegacyToken(legacy)
                false
            },
            ifRight = { data ->
                val loginData = data.toLoginData() ?: return@fold false
                saveLoginSession(loginData)
                authSettings.clearLegacyToken(legacy)
                true
            },
        )
    }

    /**
     * Any exception from parsing the key or encrypting becomes DomainError.Unknown instead of
     * propagating.
     */
    private fun encrypt(publicKey: String, password: String): Either<DomainError, String> =
        runCatching { base64Encode(rsaEncryptPkcs1(publicKey, password.encodeToByteArray())) }
            .fold({ it.right() }, { DomainError.Unknown(it).left() })

    /**
     * success false becomes Http 400 carrying the server message.
     */
    private fun com.yy.myuko.shared.data.auth.api.AuthAckApiData.toUnit(): Either<DomainError, Unit> =
        if (success) Unit.right() else DomainError.Network.Http(400, message).left()
}

/** 应答带 token 时为会话，否则（服务端拒绝）为 null。 */
internal fun LoginApiData.toLoginData(): LoginData? =
    if (!success || accessToken.isBlank() || userId.isBlank()) null
    else LoginData(userId, accessToken, refreshToken, expireTime, refreshExpireTime, nickname, needRegister, needBindEmail, message.ifBlank { null })

/** 服务端的验证码场景名。 */
internal val CodeType.scene: String
    get() = when (this) {
        // These strings are sent as the scene parameter, so they must match the server's scene
        // names.
        CodeType.Register -> "register"
        CodeType.ResetPassword -> "resetPassword"
        CodeType.BindEmail -> "bindEmail"
        CodeType.DeviceManage -> "deviceManage"
    }

/** 没有设备信息时用的本机 id：首次生成后存下。 */
private fun AuthSettings.localDeviceId(): String = readOrCreateDeviceId { UUID.randomUUID().toString() }
