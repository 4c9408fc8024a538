/*
 * Resolves a BindEmailOverlay through Koin on each invoke, using the component's scope when it has
 * one and the root scope otherwise.
 */
package com.yy.myuko.shared.presentation.screen.main.me

import com.yy.myuko.shared.presentation.screen.bindingemail.BindEmailOverlay
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class BindEmailOverlayInjector(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?
    ) : kotlin.Function0<BindEmailOverlay> {
        /**
         * Nothing is cached here; each call repeats the lookup with the same qualifier and
         * parameters.
         */
        override fun invoke(): BindEmailOverlay = (if (component is KoinScopeComponent) {
             component.scope
        } else {
             component.getKoin().scopeRegistry.rootScope
        }).get(qualifier,parameters)
    }
