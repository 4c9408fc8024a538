/*
 * Supplies GetCommentsUseCase on demand from Koin; each invocation repeats the scope lookup, and
 * no result is cached in this class.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment

import com.yy.myuko.shared.domain.comment.usecase.GetCommentsUseCase
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class GetCommentsUseCaseProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> GetCommentsUseCase {
    @OptIn(KoinInternalApi::class)
    override fun invoke(): GetCommentsUseCase {
        // Components implementing KoinScopeComponent resolve from their scope, all others from the
        // Koin root scope.
        val scope: Scope = when (component) {
            is KoinScopeComponent -> component.scope
            else -> component.getKoin().scopeRegistry.rootScope
        }
        // Qualifier and parameters pass through unchanged.
        return scope.get<GetCommentsUseCase>(
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
