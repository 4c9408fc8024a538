/*
 * Wraps a Koin lookup of AdTaskRewardRunner in a no-argument function, so the runner is resolved
 * each time the function is invoked rather than when the provider is built.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.presentation.ad.AdTaskRewardRunner

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AdTaskRewardRunnerProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<AdTaskRewardRunner> {
    override operator fun invoke(): AdTaskRewardRunner = (if (component is
            KoinScopeComponent) {
        component.scope
    } else {
        // Components without their own scope fall back to the global root scope.
        component.getKoin().scopeRegistry.rootScope
    }).get(AdTaskRewardRunner::class, qualifier, parameters)
}
