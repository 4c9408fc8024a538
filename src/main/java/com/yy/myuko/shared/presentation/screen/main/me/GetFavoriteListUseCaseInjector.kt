/*
 * A Function0 that looks up a GetFavoriteListUseCase in Koin whenever it is called: a
 * KoinScopeComponent supplies its own scope, and any other component falls back to the root scope.
 */
package com.yy.myuko.shared.presentation.screen.main.me

import com.yy.myuko.shared.domain.favorite.usecase.GetFavoriteListUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class GetFavoriteListUseCaseInjector(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?
    ) : kotlin.Function0<GetFavoriteListUseCase> {
        /**
         * A missing definition shows up as Koin's resolution exception when invoke runs, not when
         * this object is built.
         */
        override fun invoke(): GetFavoriteListUseCase = (if (component is KoinScopeComponent) {
             component.scope
        } else {
             component.getKoin().scopeRegistry.rootScope
        }).get(qualifier,parameters)
    }
