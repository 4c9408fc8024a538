/*
 * Retries pending cloud sync only while a user is logged in, and returns the repository's result.
 */
package com.yy.myuko.shared.domain.playhistory.usecase

import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.domain.playhistory.model.PendingCloudSyncResult

/** 登录时把未推成功的播放记录补推到云端；未登录什么也不做。 */
class RetryPendingPlayHistorySyncUseCase(
    private val repository: PlayHistoryRepository,
    private val authRepository: AuthRepository,
) {
    suspend operator fun invoke(): PendingCloudSyncResult {
        // When logged out, a default PendingCloudSyncResult is returned without calling the
        // repository. This path does not go through PlayHistoryBatchFlusher's Mutex.
        if (authRepository.loginState.value !is LoginState.LoggedIn) return PendingCloudSyncResult()
        return repository.retryPendingCloudSync()
    }
}
