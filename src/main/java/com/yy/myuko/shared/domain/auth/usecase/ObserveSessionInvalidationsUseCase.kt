/*
 * Exposes AuthSessionEventRepository.sessionInvalidations unchanged. Handled events are confirmed
 * through AcknowledgeSessionInvalidationUseCase.
 */
package com.yy.myuko.shared.domain.auth.usecase

import com.yy.myuko.shared.domain.auth.AuthSessionEventRepository
import com.yy.myuko.shared.domain.auth.model.SessionInvalidation
import kotlinx.coroutines.flow.Flow

class ObserveSessionInvalidationsUseCase(private val repository: AuthSessionEventRepository) {
    operator fun invoke(): Flow<SessionInvalidation> = repository.sessionInvalidations
}
