package com.yy.myuko.shared.domain.auth

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.auth.model.CodeType
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.auth.model.PasswordPolicy
import com.yy.myuko.shared.domain.auth.model.RegisterInput
import com.yy.myuko.shared.domain.auth.model.RegisterResult
import com.yy.myuko.shared.domain.auth.model.SendVerifyCodeResult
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
}
