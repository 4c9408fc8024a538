/*
 * Factory for PostCommentUseCase that defers the Koin lookup until invoke, choosing the scope from
 * the component it was built with.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment

import com.yy.myuko.shared.domain.comment.usecase.PostCommentUseCase
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class PostCommentUseCaseProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> PostCommentUseCase {
    @OptIn(KoinInternalApi::class)
    override fun invoke(): PostCommentUseCase {
        // When the component has its own scope, that scope is used; otherwise the root scope is
        // used.
        val scope: Scope = when (component) {
            is KoinScopeComponent -> component.scope
            else -> component.getKoin().scopeRegistry.rootScope
        }
        // Koin throws if nothing matches the type and qualifier.
        return scope.get<PostCommentUseCase>(
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
