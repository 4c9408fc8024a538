/*
 * Supplies a QualitySelectionHelper on demand: each invoke resolves it from Koin with the stored
 * qualifier and parameter factory, and the provider holds no instance between calls.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.playback.usecase.QualitySelectionHelper
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class QualitySelectionHelperProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> QualitySelectionHelper {
    override fun invoke(): QualitySelectionHelper {
        val scope =
            if (component is KoinScopeComponent) {
                component.scope
            } else {
                component.getKoin().scopeRegistry.rootScope
            }
        return scope.get(
            clazz = QualitySelectionHelper::class,
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
