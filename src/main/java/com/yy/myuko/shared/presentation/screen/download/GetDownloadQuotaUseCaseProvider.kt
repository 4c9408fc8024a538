/*
 * Turns a Koin lookup of GetDownloadQuotaUseCase into a Function0 that resolves from the
 * component's scope when it has one and from the root scope otherwise.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.download.usecase.GetDownloadQuotaUseCase

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class GetDownloadQuotaUseCaseProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<GetDownloadQuotaUseCase> {
    /**
     * The lookup runs again on every call, with the same qualifier and parameter lambda each time.
     */
    override operator fun invoke(): GetDownloadQuotaUseCase = (if (component is
            KoinScopeComponent) {
        component.scope
    } else {
        component.getKoin().scopeRegistry.rootScope
    }).get(GetDownloadQuotaUseCase::class, qualifier,
        parameters)
}
