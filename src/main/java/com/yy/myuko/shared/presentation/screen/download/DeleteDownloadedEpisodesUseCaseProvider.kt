/*
 * Resolves a DeleteDownloadedEpisodesUseCase from Koin each time it is invoked, so the lookup
 * happens at call time rather than when the provider is built.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.cache.usecase.DeleteDownloadedEpisodesUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

private class DeleteDownloadedEpisodesUseCaseProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> DeleteDownloadedEpisodesUseCase {
    override fun invoke(): DeleteDownloadedEpisodesUseCase {
        // A component that owns a Koin scope resolves from that scope; any other component falls
        // back to the Koin root scope.
        val scope = component.let { koinComponent ->
            (koinComponent as? KoinScopeComponent)?.scope ?: koinComponent.koin.scopeRegistry.rootScope
        }
        // The stored qualifier and parameter factory are passed through unchanged, and null means
        // none.
        return scope.get<DeleteDownloadedEpisodesUseCase>(
            clazz = DeleteDownloadedEpisodesUseCase::class,
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
