/*
 * Produces GetDownloadEpisodeQualitiesUseCase from Koin on each call, and the scope used depends
 * on the component given at construction.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.download.usecase.GetDownloadEpisodeQualitiesUseCase

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class GetDownloadEpisodeQualitiesUseCaseProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<GetDownloadEpisodeQualitiesUseCase> {
    /**
     * Scoped components resolve within their own scope, so scoped definitions are visible to them,
     * while other components see only what the root scope holds.
     */
    override operator fun invoke(): GetDownloadEpisodeQualitiesUseCase = (if
            (component is KoinScopeComponent) {
        component.scope
    } else {
        component.getKoin().scopeRegistry.rootScope
    }).get(GetDownloadEpisodeQualitiesUseCase::class, qualifier, parameters)
}
