/*
 * Looks up GetDownloadEpisodesUseCase in Koin lazily: nothing is resolved when the provider is
 * created, only when it is called.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.download.usecase.GetDownloadEpisodesUseCase

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class GetDownloadEpisodesUseCaseProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<GetDownloadEpisodesUseCase> {
    override operator fun invoke(): GetDownloadEpisodesUseCase = (if (component is
            KoinScopeComponent) {
        component.scope
    } else {
        // Components without a scope fall back to the root scope of their Koin instance.
        component.getKoin().scopeRegistry.rootScope
    }).get(GetDownloadEpisodesUseCase::class,
        qualifier, parameters)
}
