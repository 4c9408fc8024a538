/*
 * Gives callers a function that fetches CachedPlayRepository from Koin at call time, using the
 * component's own scope when it has one and the root scope otherwise.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class CachedPlayRepositoryProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<CachedPlayRepository> {
    /**
     * Koin throws here if no matching definition can be reached from the chosen scope.
     */
    override operator fun invoke(): CachedPlayRepository = (if (component is
            KoinScopeComponent) {
        component.scope
    } else {
        component.getKoin().scopeRegistry.rootScope
    }).get(CachedPlayRepository::class, qualifier, parameters)
}
