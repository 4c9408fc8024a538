/*
 * Forwards an invalidation the UI has handled to AuthSessionEventRepository.acknowledge, with no
 * logic of its own.
 */
package com.yy.myuko.shared.domain.auth.usecase

import com.yy.myuko.shared.domain.auth.AuthSessionEventRepository
import com.yy.myuko.shared.domain.auth.model.SessionInvalidation

class AcknowledgeSessionInvalidationUseCase(private val repository: AuthSessionEventRepository) {
    operator fun invoke(invalidation: SessionInvalidation) = repository.acknowledge(invalidation)
}
