/*
 * Resolves CalendarVideosUseCase from Koin on each invoke, using the caller's scope when it has
 * one and the root scope otherwise.
 */
package com.yy.myuko.shared.presentation.screen.calendar

import com.yy.myuko.shared.domain.calendar.usecase.CalendarVideosUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class CalendarVideosUseCaseProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> CalendarVideosUseCase {
    override fun invoke(): CalendarVideosUseCase {
        val scope = when (component) {
            is KoinScopeComponent -> component.scope
            else -> component.getKoin().scopeRegistry.rootScope
        }
        // The type argument of get is inferred from the return type, and Koin throws if no
        // definition matches the qualifier.
        return scope.get(qualifier, parameters)
    }
}
