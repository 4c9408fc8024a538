/*
 * Yields a ResolveFavoriteEntryUseCase from Koin on each call, searching the scope of a
 * KoinScopeComponent or else the root scope of the component's Koin.
 */
package com.yy.myuko.shared.presentation.screen.main.me

import com.yy.myuko.shared.domain.favorite.usecase.ResolveFavoriteEntryUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class ResolveFavoriteEntryUseCaseInjector(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?
    ) : kotlin.Function0<ResolveFavoriteEntryUseCase> {
        /**
         * If no matching definition exists in the chosen scope, Koin raises its resolution error
         * when invoke runs.
         */
        override fun invoke(): ResolveFavoriteEntryUseCase = (if (component is KoinScopeComponent) {
             component.scope
        } else {
             component.getKoin().scopeRegistry.rootScope
        }).get(qualifier,parameters)
    }
