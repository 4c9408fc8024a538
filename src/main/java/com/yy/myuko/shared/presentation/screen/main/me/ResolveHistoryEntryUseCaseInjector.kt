/*
 * Retrieves ResolveHistoryEntryUseCase from Koin at each invoke, from the component's scope when
 * it is a KoinScopeComponent and from the root scope when it is not.
 */
package com.yy.myuko.shared.presentation.screen.main.me

import com.yy.myuko.shared.domain.playhistory.usecase.ResolveHistoryEntryUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class ResolveHistoryEntryUseCaseInjector(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?
    ) : kotlin.Function0<ResolveHistoryEntryUseCase> {
        /**
         * No result is stored, so each call asks Koin again with the stored qualifier and
         * parameters.
         */
        override fun invoke(): ResolveHistoryEntryUseCase = (if (component is KoinScopeComponent) {
             component.scope
        } else {
             component.getKoin().scopeRegistry.rootScope
        }).get(qualifier,parameters)
    }
