package com.yy.myuko.shared.domain.auth

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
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

/** 账号：登录态、注册、验证码与资料刷新。实现在 data 层。 */
interface AuthRepository {
    /** 当前登录态。 */
    val loginState: StateFlow<LoginState>

    /** 注册前取加密公钥。 */
    suspend fun getEncryptPublicKey(): Either<DomainError, String>

    /** 用公钥加密密码后注册。 */
    suspend fun register(input: RegisterInput, publicKey: String): Either<DomainError, RegisterResult>

    /** 发送邮箱验证码。 */
    suspend fun sendVerifyCode(email: String, type: CodeType, extra: String?): Either<DomainError, SendVerifyCodeResult>

    /** 从服务端刷新当前用户资料。 */
    suspend fun refreshUserProfile(): Result<UserProfile>

    /** 服务端下发的密码规则。 */
    suspend fun getPasswordPolicy(): Either<DomainError, PasswordPolicy>

    /**
     * 用公钥加密密码后登录；[usedRememberedCredential] 时密码取记住的那份。成功时记住账号与密码，
     * 会话由 [saveLoginSession] 保存。
     */
    suspend fun login(input: LoginInput, publicKey: String, usedRememberedCredential: Boolean): Either<DomainError, LoginResult>

    /** 保存登录会话并进入已登录态。 */
    fun saveLoginSession(data: LoginData)

    /** 通知服务端退出并清除本地会话（服务端失败也清除）。 */
    suspend fun logout()

    /** 当前用户状态（是否需绑定邮箱、是否有新消息）。 */
    suspend fun getUserStatus(): Either<DomainError, UserStatus>

    /** 注册页可选的邮箱后缀。 */
    suspend fun getEmailSuffixes(): Either<DomainError, List<String>>

    /** 已登录时修改密码。 */
    suspend fun changePassword(oldPassword: String, newPassword: String, publicKey: String): Either<DomainError, Unit>

    /** 用邮箱验证码重设密码。 */
    suspend fun forgetPassword(input: ForgetPasswordInput, publicKey: String): Either<DomainError, Unit>
}
