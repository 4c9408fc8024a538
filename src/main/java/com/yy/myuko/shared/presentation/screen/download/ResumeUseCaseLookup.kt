/*
 * Resolves a ResumeCachingEpisodeUseCase from Koin on every invoke, acting as a function object
 * whose untyped result the caller must cast; the qualifier and parameter factory are passed
 * through unchanged.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.download.usecase.ResumeCachingEpisodeUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ResumeUseCaseLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> Any? {
    override fun invoke(): Any? {
        // A scope-aware component resolves from its own scope; any other component falls back to
        // its Koin root scope.
        val scope =
            when (component) {
                is KoinScopeComponent -> component.scope
                else -> component.getKoin().scopeRegistry.rootScope
            }
        return scope.get(
            clazz = ResumeCachingEpisodeUseCase::class,
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
