/*
 * Gives read access to AuthRepository.loginState as a flow or as a snapshot, and writes a login
 * session through saveLoginSession.
 */
package com.yy.myuko.shared.domain.auth.usecase

import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginData
import com.yy.myuko.shared.domain.auth.model.LoginState
import kotlinx.coroutines.flow.StateFlow

/** 登录态：观察、读取当前值，以及登录成功后写入会话。 */
class ObserveLoginStateUseCase(private val repository: AuthRepository) {
    operator fun invoke(): StateFlow<LoginState> = repository.loginState

    /**
     * Reads the StateFlow value once, so later changes are not seen by the caller.
     */
    fun current(): LoginState = repository.loginState.value

    /** 保存登录应答中的会话，登录态随之变为已登录。 */
    fun dispatchSetLoginState(loginData: LoginData) {
        repository.saveLoginSession(loginData)
    }
}
