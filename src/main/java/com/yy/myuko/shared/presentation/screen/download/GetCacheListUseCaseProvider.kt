/*
 * Resolves GetCacheListUseCase through Koin each time it is invoked, so the use case can be
 * injected as a plain function value.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.download.usecase.GetCacheListUseCase

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class GetCacheListUseCaseProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<GetCacheListUseCase> {
    /**
     * The stored qualifier and parameter lambda go to Koin unchanged, and a null qualifier asks
     * for the unqualified definition.
     */
    override operator fun invoke(): GetCacheListUseCase = (if (component is
            KoinScopeComponent) {
        component.scope
    } else {
        component.getKoin().scopeRegistry.rootScope
    }).get(GetCacheListUseCase::class, qualifier, parameters)
}
