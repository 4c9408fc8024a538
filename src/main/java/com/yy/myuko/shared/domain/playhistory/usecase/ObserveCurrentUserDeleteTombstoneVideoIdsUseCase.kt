/*
 * Streams the tombstoned video ids and starts a fresh repository subscription each time the login
 * state emits.
 */
package com.yy.myuko.shared.domain.playhistory.usecase

import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest

/** 当前用户删过的视频 id；换账号时改跟新账号的墓碑。 */
class ObserveCurrentUserDeleteTombstoneVideoIdsUseCase(
    private val playHistoryRepository: PlayHistoryRepository,
    private val authRepository: AuthRepository,
) {
    /**
     * flatMapLatest cancels the previous subscription on every login-state emission.
     * distinctUntilChanged then drops the new subscription's first set when it equals the last set
     * already sent.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    operator fun invoke(): Flow<Set<String>> =
        authRepository.loginState
            .flatMapLatest { playHistoryRepository.observeDeleteTombstoneVideoIds() }
            .distinctUntilChanged()
}
