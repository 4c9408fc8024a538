/*
 * Resolves a GetDownloadQuotaUseCase through Koin each time it is invoked, with the result typed
 * as Any?.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.download.usecase.GetDownloadQuotaUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class DownloadQuotaUseCaseLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> Any? {
    override fun invoke(): Any? {
        // Scope-aware components resolve from their own scope, and plain components use the root
        // scope of their Koin instance.
        val scope =
            when (component) {
                is KoinScopeComponent -> component.scope
                else -> component.getKoin().scopeRegistry.rootScope
            }
        // The optional qualifier and the lazy parameter factory are forwarded as given.
        return scope.get(
            clazz = GetDownloadQuotaUseCase::class,
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
