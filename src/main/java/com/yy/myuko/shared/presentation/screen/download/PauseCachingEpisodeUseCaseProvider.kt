/*
 * Looks up a PauseCachingEpisodeUseCase through Koin on every invocation instead of holding one,
 * using the qualifier and parameter factory given at construction.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.download.usecase.PauseCachingEpisodeUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

private class PauseCachingEpisodeUseCaseProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> PauseCachingEpisodeUseCase {
    override fun invoke(): PauseCachingEpisodeUseCase {
        // A KoinScopeComponent supplies its own scope; every other component resolves from the
        // root scope of its Koin instance.
        val scope = component.let { koinComponent ->
            (koinComponent as? KoinScopeComponent)?.scope ?: koinComponent.koin.scopeRegistry.rootScope
        }
        // Lookup is by the explicit class, so qualifier and parameters narrow the definition
        // chosen.
        return scope.get<PauseCachingEpisodeUseCase>(
            clazz = PauseCachingEpisodeUseCase::class,
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
