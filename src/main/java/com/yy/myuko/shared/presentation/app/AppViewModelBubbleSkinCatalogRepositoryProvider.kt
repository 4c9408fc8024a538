/*
 * Supplies a BubbleSkinCatalogRepository through Koin each time it is invoked. It picks the scope
 * from the component, falling back to the root scope, and forwards the stored qualifier and
 * parameters.
 */
package com.yy.myuko.shared.presentation.app

import com.yy.myuko.shared.domain.bubbleskin.BubbleSkinCatalogRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AppViewModelBubbleSkinCatalogRepositoryProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> BubbleSkinCatalogRepository {
    override fun invoke(): BubbleSkinCatalogRepository {
        // Scoped components resolve within their own scope; plain components use the global root
        // scope.
        val scope = when (component) {
            is KoinScopeComponent -> component.scope
            else -> component.getKoin().scopeRegistry.rootScope
        }
        return scope.get(
            clazz = BubbleSkinCatalogRepository::class,
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
