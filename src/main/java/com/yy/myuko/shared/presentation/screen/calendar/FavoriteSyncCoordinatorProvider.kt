/*
 * Fetches FavoriteSyncCoordinator from Koin once per call rather than at construction, with
 * qualifier and parameters forwarded unchanged.
 */
package com.yy.myuko.shared.presentation.screen.calendar

import com.yy.myuko.shared.domain.favorite.FavoriteSyncCoordinator
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class FavoriteSyncCoordinatorProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> FavoriteSyncCoordinator {
    override fun invoke(): FavoriteSyncCoordinator {
        // The scope decides which definitions are reachable: a KoinScopeComponent sees its scoped
        // ones, others only root-level ones.
        val scope = when (component) {
            is KoinScopeComponent -> component.scope
            else -> component.getKoin().scopeRegistry.rootScope
        }
        return scope.get(qualifier, parameters)
    }
}
