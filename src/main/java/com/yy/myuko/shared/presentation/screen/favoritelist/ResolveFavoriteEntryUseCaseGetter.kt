/*
 * Resolves a ResolveFavoriteEntryUseCase from Koin whenever it is invoked. It uses the component's
 * own scope if it is a KoinScopeComponent, and otherwise the root scope, passing the stored
 * qualifier and parameter supplier along.
 */
package com.yy.myuko.shared.presentation.screen.favoritelist

import com.yy.myuko.shared.domain.favorite.usecase.ResolveFavoriteEntryUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class ResolveFavoriteEntryUseCaseGetter(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val function: (() -> ParametersHolder)?,
) : () -> ResolveFavoriteEntryUseCase {
    /**
     * The lookup runs again on every call, so whether callers share one instance depends on how
     * the definition is declared.
     */
    override operator fun invoke(): ResolveFavoriteEntryUseCase = component
        .run {
            (if (this is KoinScopeComponent) scope else getKoin().scopeRegistry.rootScope)
                .get(ResolveFavoriteEntryUseCase::class, qualifier, function)
        }
}
