/*
 * Builds the JSON parameters for each account operation and passes them to invokeSemantic with an
 * operation name, a response serializer and a session authority. Each call returns Either a
 * DomainError or the decoded answer. The trailing true is passed by the public key, register,
 * login, refresh, legacy exchange, send code, password policy, email suffixes and forgotten
 * password calls. Logout, changePassword, bindEmail and the two user queries omit it. refreshToken
 * and exchangeLegacyToken pass null instead of the session authority.
 */
package com.yy.myuko.shared.data.auth.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.RdicSessionAuthority
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.model.LoginApiRequest
import com.yy.myuko.shared.data.auth.model.PasswordPolicyApiData
import com.yy.myuko.shared.data.auth.model.SendVerifyCodeApiData
import com.yy.myuko.shared.data.auth.model.SendVerifyCodeApiRequest
import com.yy.myuko.shared.data.reset.model.ResetPasswordRequest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 账号 API：公钥、注册、登录、续期、退出、验证码、密码、绑定邮箱与用户状态。
 * 登录前的调用不带会话（isIncognite）；密码字段是用公钥加密后的 Base64，并标 encrypted。
 */
class UserAuthApi(
    private val semanticInvoker: SemanticInvoker? = null,
    private val authSessionManager: RdicSessionAuthority? = null,
) {
    /**
     * Takes an empty JSON object. The returned key is what callers use to encrypt the password
     * fields sent below.
     */
    suspend fun getEncryptPublicKey(): Either<DomainError, EncryptKeyApiData> =
        semanticInvoker.invokeSemantic("auth.publicKey", "{}", EncryptKeyApiData.serializer(), authSessionManager, true)

    suspend fun register(
        email: String,
        encryptedPassword: String,
        captcha: String,
        nickname: String?,
        inviteCode: String?,
    ): Either<DomainError, RegisterApiData> = semanticInvoker.invokeSemantic(
        "auth.register",
        buildJsonObject {
            // The email is sent twice, once as account and once as email.
            put("account", email)
            put("email", email)
            put("password", encryptedPassword)
            // Tells the server that the password is already encrypted. Every password-bearing call
            // in this class sets this flag.
            put("encrypted", true)
            put("captcha", captcha)
            // A null nickname is left out of the JSON rather than sent as null. The invite code is
            // also dropped when blank, for example "" or " ".
            nickname?.let { put("nickname", it) }
            inviteCode?.takeIf { it.isNotBlank() }?.let { put("inviteCode", it) }
        }.toString(),
        RegisterApiData.serializer(),
        authSessionManager,
        true,
    )

    suspend fun login(request: LoginApiRequest): Either<DomainError, LoginApiData> = semanticInvoker.invokeSemantic(
        "auth.login",
        buildJsonObject {
            put("account", request.account)
            // request.password is sent as is, so callers must pass the encrypted value for the
            // encrypted flag to hold.
            put("password", request.password)
            put("encrypted", true)
            put("deviceId", request.deviceId)
            put("deviceName", request.deviceName)
            // accountType is added only when it is non-null.
            request.accountType?.let { put("accountType", it) }
        }.toString(),
        LoginApiData.serializer(),
        authSessionManager,
        true,
    )

    /** 用 refresh token 换新会话；不带会话发出。 */
    suspend fun refreshToken(refreshToken: String): Either<DomainError, LoginApiData> = semanticInvoker.invokeSemantic(
        "auth.refreshToken",
        buildJsonObject { put("refreshToken", refreshToken) }.toString(),
        LoginApiData.serializer(),
        null,
        true,
    )

    /**
     * Trades a legacy token plus a device id for a new session. Like refreshToken, it passes no
     * session authority.
     */
    suspend fun exchangeLegacyToken(legacyToken: String, deviceId: String): Either<DomainError, LoginApiData> =
        semanticInvoker.invokeSemantic(
            "auth.exchangeLegacyToken",
            buildJsonObject {
                put("legacyToken", legacyToken)
                put("deviceId", deviceId)
            }.toString(),
            LoginApiData.serializer(),
            null,
            true,
        )

    /**
     * Runs with the current session and without the trailing flag, unlike the pre-login calls.
     */
    suspend fun logout(): Either<DomainError, AuthAckApiData> =
        semanticInvoker.invokeSemantic("auth.logout", "{}", AuthAckApiData.serializer(), authSessionManager)

    /**
     * The parameters are encoded from SendVerifyCodeApiRequest with the shared RDIC Json instead
     * of being built by hand.
     */
    suspend fun sendVerifyCode(email: String, scene: String): Either<DomainError, SendVerifyCodeApiData> =
        semanticInvoker.invokeSemantic(
            "auth.sendCode",
            getRdicParamsJson().encodeToString(SendVerifyCodeApiRequest.serializer(), SendVerifyCodeApiRequest(email, scene)),
            SendVerifyCodeApiData.serializer(),
            authSessionManager,
            true,
        )

    suspend fun getPasswordPolicy(): Either<DomainError, PasswordPolicyApiData> =
        semanticInvoker.invokeSemantic("auth.passwordPolicy", "{}", PasswordPolicyApiData.serializer(), authSessionManager, true)

    suspend fun getEmailSuffixes(): Either<DomainError, EmailSuffixesApiData> =
        semanticInvoker.invokeSemantic("auth.emailSuffixes", "{}", EmailSuffixesApiData.serializer(), authSessionManager, true)

    /** 已登录修改密码；三个密码都是加密后的。 */
    suspend fun changePassword(request: ResetPasswordRequest): Either<DomainError, AuthAckApiData> =
        semanticInvoker.invokeSemantic(
            "auth.changePassword",
            buildJsonObject {
                // All three values are taken from the request unchanged, and the single encrypted
                // flag covers all of them.
                put("oldPassword", request.oldPassword)
                put("newPassword", request.newPassword)
                put("passwordConfirm", request.passwordConfirm)
                put("encrypted", true)
            }.toString(),
            AuthAckApiData.serializer(),
            authSessionManager,
        )

    /**
     * Unlike changePassword, this call carries the trailing flag and sends the new password only
     * once, with no confirmation field.
     */
    suspend fun forgetPassword(email: String, code: String, encryptedPassword: String): Either<DomainError, AuthAckApiData> =
        semanticInvoker.invokeSemantic(
            "auth.forgetPassword",
            buildJsonObject {
                put("email", email)
                put("code", code)
                put("password", encryptedPassword)
                put("encrypted", true)
            }.toString(),
            AuthAckApiData.serializer(),
            authSessionManager,
            true,
        )

    /**
     * Sent with the session and without the trailing flag.
     */
    suspend fun bindEmail(email: String, code: String): Either<DomainError, AuthAckApiData> =
        semanticInvoker.invokeSemantic(
            "auth.bindEmail",
            buildJsonObject {
                put("email", email)
                put("code", code)
            }.toString(),
            AuthAckApiData.serializer(),
            authSessionManager,
        )

    /**
     * Both user queries use the session and decode into the data classes in UserAuthApiData.
     */
    suspend fun getUserStatus(): Either<DomainError, UserStatusApiData> =
        semanticInvoker.invokeSemantic("user.status", "{}", UserStatusApiData.serializer(), authSessionManager)

    suspend fun getUserInfo(): Either<DomainError, UserInfoApiData> =
        semanticInvoker.invokeSemantic("user.info", "{}", UserInfoApiData.serializer(), authSessionManager)
}
