/*
 * Forwards to LegacyAuthRepository.exchangeLegacyToken and returns its Boolean unchanged.
 */
package com.yy.myuko.shared.domain.auth.usecase

import com.yy.myuko.shared.domain.auth.LegacyAuthRepository

/** 启动时把旧版客户端的 token 换成新会话；返回是否成功（没有旧 token 也算成功）。 */
class ExchangeLegacyTokenUseCase(private val legacyAuthRepository: LegacyAuthRepository) {
    suspend operator fun invoke(): Boolean = legacyAuthRepository.exchangeLegacyToken()
}
