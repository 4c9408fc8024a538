/*
 * Supplies a BlockedAuthorStore from Koin on demand, acting as a no-argument function that looks
 * it up with the stored qualifier and parameters.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment

import com.yy.myuko.shared.domain.report.BlockedAuthorStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class BlockedAuthorStoreProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<BlockedAuthorStore?> {
    override fun invoke(): BlockedAuthorStore? {
        // Resolve from the component's own scope when it has one, else from the root scope.
        val scope =
            if (component is KoinScopeComponent) {
                component.scope
            } else {
                component.getKoin().scopeRegistry.rootScope
            }
        // The lookup repeats on every call instead of being cached, so each invocation reads the
        // chosen scope at that moment.
        return scope.get(BlockedAuthorStore::class, qualifier, parameters)
    }
}
