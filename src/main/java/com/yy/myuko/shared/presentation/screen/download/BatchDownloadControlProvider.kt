/*
 * Defers resolving BatchDownloadControl from Koin until invoked, and every call repeats the lookup
 * with the stored qualifier and parameters.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.download.BatchDownloadControl

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class BatchDownloadControlProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<BatchDownloadControl> {
    /**
     * A KoinScopeComponent resolves from its own scope, and any other component uses the root
     * scope of its Koin instance.
     */
    override operator fun invoke(): BatchDownloadControl = (if (component is
            KoinScopeComponent) {
        component.scope
    } else {
        component.getKoin().scopeRegistry.rootScope
    }).get(BatchDownloadControl::class, qualifier, parameters)
}
