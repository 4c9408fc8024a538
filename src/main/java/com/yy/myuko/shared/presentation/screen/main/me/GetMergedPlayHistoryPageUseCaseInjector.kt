/*
 * Provides GetMergedPlayHistoryPageUseCase on demand from Koin, searching the component's own
 * scope when it implements KoinScopeComponent and otherwise the root scope of its Koin instance.
 */
package com.yy.myuko.shared.presentation.screen.main.me

import com.yy.myuko.shared.domain.playhistory.usecase.GetMergedPlayHistoryPageUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class GetMergedPlayHistoryPageUseCaseInjector(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?
    ) : kotlin.Function0<GetMergedPlayHistoryPageUseCase> {
        /**
         * Both qualifier and parameters may be null, in which case the default unqualified
         * definition is requested with no parameters.
         */
        override fun invoke(): GetMergedPlayHistoryPageUseCase = (if (component is KoinScopeComponent) {
             component.scope
        } else {
             component.getKoin().scopeRegistry.rootScope
        }).get(qualifier,parameters)
    }
